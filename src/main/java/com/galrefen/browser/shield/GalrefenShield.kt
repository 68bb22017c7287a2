/*
 * Decides, for each page resource request, whether to let it load or answer it with a stub, and
 * supplies a URL cleaner and three page scripts for ad, tracker and media handling.
 * evaluateRequest lowercases the request host and checks, in order: the master switch, the miner,
 * ad and tracker domain sets, YouTube and Spotify path rules when their toggles are on, and a
 * generic ad-path pattern for third-party requests. The BlockAction it returns tells the caller
 * whether to load normally or to return emptyBlockedResponse in its plain or JSON form.
 * stripTrackingParameters and buildDedupKey work only on the URL string, and the object keeps no
 * mutable state. Each script guards itself with a window flag so a second injection does nothing.
 * The general script reads window.__galrefenBackgroundMedia once when it runs, so that flag must
 * already be set for its background-media overrides to apply.
 */
package com.galrefen.browser.shield

import android.net.Uri
import android.webkit.WebResourceResponse
import java.io.ByteArrayInputStream

object GalrefenShield {

    /**
     * ALLOW lets the request load normally; the two block values line up with the two forms of
     * emptyBlockedResponse, an empty 204 body or a 200 body holding {}.
     */
    enum class BlockAction {
        ALLOW,
        BLOCK_EMPTY,
        BLOCK_JSON
    }

    fun isYouTubeHost(host: String): Boolean {
        // Kotlin's lowercase() is locale-independent, so "YouTube.COM" becomes "youtube.com" on
        // every device locale.
        val h = host.lowercase()
        return h == "youtube.com" || h.endsWith(".youtube.com") ||
            h == "youtu.be" || h == "youtube-nocookie.com" || h.endsWith(".youtube-nocookie.com")
    }

    /**
     * Same suffix rule as isYouTubeHost: open.spotify.com matches, myspotify.com does not.
     */
    fun isSpotifyHost(host: String): Boolean {
        val h = host.lowercase()
        return h == "spotify.com" || h.endsWith(".spotify.com")
    }

    // ── Domain sets ────────────────────────────────────────────────────────────

    private val AD_DOMAINS = setOf(
        "doubleclick.net", "googlesyndication.com",
        "googleadservices.com", "adservice.google.com", "fundingchoicesmessages.google.com", "admob.com",
        "2mdn.net", "amazon-adsystem.com", "media.net", "adnxs.com", "adsrvr.org", "criteo.com",
        "criteo.net", "taboola.com", "outbrain.com", "pubmatic.com", "rubiconproject.com",
        "openx.net", "casalemedia.com", "adroll.com", "ads-twitter.com", "moatads.com",
        "doubleverify.com", "zemanta.com", "revcontent.com", "mgid.com", "propellerads.com",
        "popads.net", "popcash.net", "adsterra.com", "exoclick.com", "trafficjunky.net",
        "hilltopads.net", "clickadu.com", "admaven.com", "monetag.com", "onclkds.com",
        "richpush.co", "bidswitch.net", "mathtag.com", "tapad.com", "sharethrough.com",
        "triplelift.com", "indexexchange.com", "smartadserver.com", "yieldmo.com",
        "teads.tv", "spotxchange.com", "innovid.com", "fwmrm.net", "serving-sys.com",
        "flashtalking.com", "adsafeprotected.com", "adsystem.com", "px.ads.linkedin.com",
        "adform.net", "adition.com", "sizmek.com", "buysellads.com", "carbonads.com",
        "ethicalads.io", "ads.yahoo.com", "advertising.com", "unityads.unity3d.com",
        "applovin.com", "ironsrc.com", "vungle.com", "inmobi.com", "smaato.net",
        "an.facebook.com", "ads.tiktok.com", "business-api.tiktok.com",
        "adeventtracker.spotify.com", "pixel.spotify.com",
        "adclick.g.doubleclick.net", "pubads.g.doubleclick.net", "securepubads.g.doubleclick.net"
    )

    /**
     * Matched with the same host-or-parent rule as AD_DOMAINS and given the same outcome; the ad
     * set is checked first, so a host listed in both is handled by the ad branch.
     */
    private val TRACKER_DOMAINS = setOf(
        "google-analytics.com", "googletagmanager.com", "googletagservices.com",
        "app-measurement.com", "connect.facebook.net", "pixel.facebook.com",
        "analytics.twitter.com", "scorecardresearch.com", "quantserve.com",
        "hotjar.com", "fullstory.com", "logrocket.com", "mouseflow.com",
        "crazyegg.com", "mixpanel.com", "segment.io", "segment.com", "amplitude.com",
        "chartbeat.com", "newrelic.com", "clarity.ms", "omtrdc.net", "demdex.net",
        "krxd.net", "bluekai.com", "rlcdn.com", "branch.io", "appsflyer.com",
        "adjust.com", "kochava.com", "singular.net", "sentry.io", "bugsnag.com",
        "rollbar.com", "datadoghq.com", "mc.yandex.ru", "imrworldwide.com",
        "bat.bing.com", "snap.licdn.com", "analytics.tiktok.com",
        "sc-static.net", "tr.snapchat.com",
        "analytics.spotify.com", "log2.spotify.com", "crashdump.spotify.com"
    )

    /**
     * Checked before every other set, and a match always yields BLOCK_EMPTY whatever the page
     * host.
     */
    private val MINER_DOMAINS = setOf(
        "coinhive.com", "coin-hive.com", "crypto-loot.com",
        "authedmine.com", "minero.cc", "webminepool.com"
    )

    /**
     * The keyword must have a slash or dot before it and a slash, dot, query start or end of
     * string after it, so example.com/pagead/x and static.example.com/ima3.js match while
     * example.com/pageadvert does not. It is run on the whole lowercased URL, host and query
     * included.
     */
    private val GENERIC_AD_URL_PATTERN = Regex(
        "(/|\\.)(pagead|adserver|adservice|doubleclick|prebid|adsense|gpt/pubads|imasdk|ima3\\.js|adframe|popunder|ad-logic|ad-targeting)(/|\\.|\\?|$)",
        RegexOption.IGNORE_CASE
    )

    fun buildDedupKey(requestUrl: String): String {
        return try {
            val parsed = Uri.parse(requestUrl)
            (parsed.host?.lowercase() ?: "") + (parsed.encodedPath ?: "")
        } catch (_: Exception) {
            // On a parse exception the whole URL, query included, is lowercased and used as the
            // key, so such keys are finer-grained than the host-plus-path ones.
            requestUrl.lowercase()
        }
    }

    // ── Decision engine ─────────────────────────────────────────────────────────

    fun evaluateRequest(
        requestUrl: String,
        pageHost: String,
        shieldEnabled: Boolean,
        youtubeAdShield: Boolean,
        spotifyAdShield: Boolean
    ): BlockAction {
        // The master switch short-circuits everything, including the YouTube and Spotify toggles.
        if (!shieldEnabled) return BlockAction.ALLOW
        val parsed = try {
            Uri.parse(requestUrl)
        } catch (_: Exception) {
            // A URL that fails to parse is let through rather than blocked.
            return BlockAction.ALLOW
        }
        // URLs with no host, such as data: or about: ones, are never blocked.
        val host = parsed.host?.lowercase() ?: return BlockAction.ALLOW
        // Requests to galrefen.local are allowed ahead of every list and pattern check.
        if (host == "galrefen.local") return BlockAction.ALLOW

        // Matches the host or any parent domain (excluding the bare TLD) against the set
        fun matchDomainSet(domainSet: Set<String>): Boolean {
            // For a.b.doubleclick.net the candidates are a.b.doubleclick.net, b.doubleclick.net
            // and doubleclick.net; the loop stops before the last label alone ("net"). A
            // single-label host such as localhost gives the range 0 until 0, so nothing matches.
            val parts = host.split(".")
            for (i in 0 until parts.size - 1) {
                if (domainSet.contains(parts.subList(i, parts.size).joinToString("."))) return true
            }
            return false
        }

        // Miner hosts are blocked before ad or tracker checks and without regard to any toggle
        // beyond the master switch.
        if (matchDomainSet(MINER_DOMAINS)) return BlockAction.BLOCK_EMPTY
        if (matchDomainSet(AD_DOMAINS)) {
            // The JSON stub is chosen when the page is on Spotify or the request host merely
            // contains "spotify" anywhere, e.g. pixel.spotify.com from any page; every other ad
            // host gets the empty 204 form.
            if (isSpotifyHost(pageHost) || host.contains("spotify")) return BlockAction.BLOCK_JSON
            return BlockAction.BLOCK_EMPTY
        }
        // Trackers follow the same Spotify rule as ads, so both branches must be kept in step if
        // either changes.
        if (matchDomainSet(TRACKER_DOMAINS)) {
            if (isSpotifyHost(pageHost) || host.contains("spotify")) return BlockAction.BLOCK_JSON
            return BlockAction.BLOCK_EMPTY
        }

        // The full lowercased URL, query included, is needed for the googlevideo parameter test
        // and the generic pattern; the path alone cannot see the query.
        val fullLower = requestUrl.lowercase()
        // Empty when the URL has no path, so the path tests below then simply fail.
        val path = parsed.encodedPath?.lowercase().orEmpty()

        if (youtubeAdShield) {
            if (isYouTubeHost(host)) {
                when {
                    path.contains("/pagead/") || path.contains("/api/stats/ads") || path.contains("/get_midroll_") || path.contains("/pcs/activeview") -> {
                        if (path.contains("/get_midroll_") || path.contains("/api/stats/ads")) return BlockAction.BLOCK_JSON
                        return BlockAction.BLOCK_EMPTY
                    }
                }
            }
            // googlevideo.com media requests are blocked only when oad or adformat appears as a
            // query key right after ? or &, e.g. ".../videoplayback?id=1&adformat=x" gives
            // BLOCK_EMPTY; the separator keeps a key like xoad= from matching. This runs whatever
            // the page host is.
            if (host == "googlevideo.com" || host.endsWith(".googlevideo.com")) {
                if (fullLower.contains("&oad=") || fullLower.contains("?oad=") ||
                    fullLower.contains("&adformat=") || fullLower.contains("?adformat=")
                ) return BlockAction.BLOCK_EMPTY
            }
        }

        if (spotifyAdShield) {
            // isSp is true whenever isSpotifyHost(host) is, so the test below reduces to the
            // request host itself being spotify.com or a subdomain; the page host alone never
            // qualifies.
            val isSp = isSpotifyHost(host) || isSpotifyHost(pageHost)
            if (isSp && isSpotifyHost(host)) {
                // As a prefix test, /ads also catches paths like /ads-config at the start; the
                // fragments on the next line may sit anywhere in the path. Every Spotify match
                // returns the JSON stub.
                if (path.startsWith("/ads")) return BlockAction.BLOCK_JSON
                if (path.contains("/ads/") || path.contains("/ad-logic/") ||
                    path.contains("/ad-targeting/") || path.contains("/audio-ad")
                ) return BlockAction.BLOCK_JSON
            }
        }

        val siteHost = pageHost.removePrefix("www.")
        if (pageHost.isNotBlank() && host != siteHost && !host.endsWith(".$siteHost") && GENERIC_AD_URL_PATTERN.containsMatchIn(fullLower)) {
            return BlockAction.BLOCK_EMPTY
        }
        // Any request that passed every check above loads normally.
        return BlockAction.ALLOW
    }

    // ── Response builder ────────────────────────────────────────────────────────

    fun emptyBlockedResponse(asJson: Boolean = false): WebResourceResponse {
        // The JSON form answers 200 with {} so a script that parses the reply gets a valid object;
        // the other form answers 204 with no bytes. Both send Access-Control-Allow-Origin *, so
        // cross-origin callers without credentials can read the stub instead of hitting a CORS
        // error.
        return if (asJson) {
            WebResourceResponse(
                "application/json",
                "UTF-8",
                200,
                "OK",
                mapOf("Access-Control-Allow-Origin" to "*"),
                "{}".byteInputStream()
            )
        } else {
            // A new stream is built on each call, since a response body stream can be read only
            // once.
            WebResourceResponse(
                "text/plain",
                "UTF-8",
                204,
                "No Content",
                mapOf("Access-Control-Allow-Origin" to "*"),
                ByteArrayInputStream(ByteArray(0))
            )
        }
    }

    // ── URL parameter cleaner ───────────────────────────────────────────────────

    private val TRACKING_QUERY_PARAMS = setOf(
        "utm_source", "utm_medium", "utm_campaign", "utm_term", "utm_content", "utm_id",
        "fbclid", "gclid", "dclid", "msclkid", "mc_cid", "mc_eid", "_ga", "_gl",
        "igshid", "si", "yclid", "wickedid", "oly_enc_id", "oly_anon_id"
    )

    fun stripTrackingParameters(rawUrl: String): String {
        val parsed = try { Uri.parse(rawUrl) } catch (_: Exception) { return rawUrl }
        // An opaque URL (mailto: and the like) or one with no query returns early, before any
        // tracking-key check.
        if (parsed.isOpaque || parsed.queryParameterNames.isEmpty()) return rawUrl
        val hasTracker = parsed.queryParameterNames.any {
            TRACKING_QUERY_PARAMS.contains(it.lowercase())
        }
        if (!hasTracker) return rawUrl
        // clearQuery removes the whole query; kept keys are then re-added key by key, each with
        // all of its values, so repeats survive but get grouped: a=1&b=2&a=3 comes back as
        // a=1&a=3&b=2.
        val builder = parsed.buildUpon().clearQuery()
        for (name in parsed.queryParameterNames) {
            if (!TRACKING_QUERY_PARAMS.contains(name.lowercase())) {
                // Values come back decoded and appendQueryParameter encodes them again, so the
                // kept part's percent-encoding may differ from the input's.
                for (value in parsed.getQueryParameters(name)) {
                    builder.appendQueryParameter(name, value)
                }
            }
        }
        // Only this rebuilt path changes the string; each early return above gives back rawUrl as
        // passed in.
        return builder.build().toString()
    }

    // ── JavaScript payloads ─────────────────────────────────────────────────────

    // Scriptlet: JSON pruning, fetch patching, CSS cosmetic filtering and ad skipping
    const val YOUTUBE_AD_SHIELD_JS = """
        (function() {
          if (window.__galrefenYtShieldInstalled) return;
          window.__galrefenYtShieldInstalled = true;

          const AD_KEYS = new Set([
            'adPlacements', 'playerAds', 'adSlots',
            'bkaEnforcementMessageViewModel', 'enforcementMessageViewModel',
            'adInfoRenderer', 'adSlotRenderer', 'inFeedAdLayoutRenderer',
            'promotedSparklesWebRenderer', 'promotedSparklesTextSearchRenderer',
            'playerLegacyDesktopWatchAdsRenderer'
          ]);

          function pruneObject(root, depth) {
            depth = depth || 0;
            if (!root || typeof root !== 'object' || depth > 8) return;
            if (Array.isArray(root)) {
              for (let i = root.length - 1; i >= 0; i--) {
                const item = root[i];
                if (item && typeof item === 'object') {
                  if (item.adSlotRenderer || item.inFeedAdLayoutRenderer ||
                      item.promotedSparklesWebRenderer || item.promotedSparklesTextSearchRenderer) {
                    root.splice(i, 1);
                    continue;
                  }
                  pruneObject(item, depth + 1);
                }
              }
              return;
            }
            const keys = Object.keys(root);
            for (let i = 0; i < keys.length; i++) {
              const key = keys[i];
              if (AD_KEYS.has(key)) {
                delete root[key];
              } else if (root[key] && typeof root[key] === 'object') {
                pruneObject(root[key], depth + 1);
              }
            }
          }

          for (const propName of ['ytInitialPlayerResponse', 'ytInitialData']) {
            let internalVal = window[propName];
            if (internalVal && typeof internalVal === 'object') pruneObject(internalVal);
            try {
              Object.defineProperty(window, propName, {
                configurable: true,
                enumerable: true,
                get() { return internalVal; },
                set(val) {
                  if (val && typeof val === 'object') pruneObject(val);
                  internalVal = val;
                }
              });
            } catch (_) {}
          }

          const origParse = JSON.parse;
          JSON.parse = function(text, reviver) {
            const res = origParse.call(this, text, reviver);
            if (res && typeof res === 'object' && ('adPlacements' in res || 'playerAds' in res || 'adSlots' in res)) {
              pruneObject(res);
            }
            return res;
          };

          const origFetch = window.fetch;
          window.fetch = async function(input, init) {
            const urlStr = typeof input === 'string' ? input : (input && input.url) || '';
            const lower = urlStr.toLowerCase();
            if (lower.includes('/pagead/') || lower.includes('/api/stats/ads') || lower.includes('/get_midroll_info')) {
              return new Response(null, { status: 204 });
            }
            const res = await origFetch.call(this, input, init);
            if (lower.includes('/youtubei/v1/player') || lower.includes('/youtubei/v1/next')) {
              try {
                const txt = await res.clone().text();
                if (txt && (txt.includes('adPlacements') || txt.includes('playerAds') || txt.includes('adSlots') || txt.includes('adSlotRenderer'))) {
                  const parsed = origParse(txt);
                  pruneObject(parsed);
                  const headers = new Headers(res.headers);
                  headers.delete('content-length');
                  const patched = new Response(JSON.stringify(parsed), { status: res.status, statusText: res.statusText, headers });
                  try { Object.defineProperty(patched, 'url', { value: res.url }); } catch (_) {}
                  return patched;
                }
              } catch (_) {}
            }
            return res;
          };

          const ytCss = `
            ytm-promoted-sparkles-web-renderer, ytm-promoted-video-renderer, ytm-companion-ad-renderer,
            ytd-ad-slot-renderer, ytd-banner-promo-renderer, ytd-statement-banner-renderer,
            ytd-in-feed-ad-layout-renderer, ytd-display-ad-renderer, .ytp-ad-overlay-container,
            .ytp-ad-text-overlay, .ytp-ad-module, #player-ads, #masthead-ad,
            ytd-enforcement-message-view-model, tp-yt-paper-dialog:has(ytd-enforcement-message-view-model) {
              display: none !important;
              visibility: hidden !important;
              height: 0 !important;
              max-height: 0 !important;
            }
          `;
          const injectYtCss = () => {
            if (!document.head || document.getElementById('__galrefen_yt_css')) return;
            const s = document.createElement('style');
            s.id = '__galrefen_yt_css';
            s.textContent = ytCss;
            document.head.appendChild(s);
          };
          if (document.head) injectYtCss();
          else document.addEventListener('DOMContentLoaded', injectYtCss);

          let savedMuted = null;
          setInterval(function() {
            const player = document.querySelector('.html5-video-player');
            if (player && (player.classList.contains('ad-showing') || player.classList.contains('ad-interrupting'))) {
              const skip = player.querySelector('.ytp-ad-skip-button, .ytp-ad-skip-button-modern, .ytp-skip-ad-button');
              if (skip) { try { skip.click(); } catch(_) {} }
              const video = player.querySelector('video');
              if (video && video.readyState >= 2 && Number.isFinite(video.duration) && video.duration > 0 && video.duration <= 180) {
                if (savedMuted === null) savedMuted = video.muted;
                video.muted = true;
                if (!video.seeking && video.currentTime < video.duration - 0.25) {
                  video.currentTime = video.duration;
                }
              }
            } else if (savedMuted !== null) {
              const video = document.querySelector('video');
              if (video) video.muted = savedMuted;
              savedMuted = null;
            }
            const enf = document.querySelector('ytd-enforcement-message-view-model');
            if (enf) {
              const dlg = enf.closest('tp-yt-paper-dialog') || enf;
              dlg.remove();
            }
          }, 1100);
        })();
    """

    /**
     * Runs once per window thanks to its flag. A style tag, added now or at DOMContentLoaded,
     * hides ad and upgrade UI. fetch calls whose URL contains /ads/, /ad-logic/ or the ad event
     * tracker host get a 200 JSON reply with empty lists and no network request. Every 900 ms,
     * when an ad slot element or an ad title is seen, all audio and video elements are muted and
     * those 1 to 60 seconds long are seeked to 0.1 s before their end; once those signals are
     * gone, every element is unmuted, not only those it muted.
     */
    const val SPOTIFY_AD_SHIELD_JS = """
        (function() {
          if (window.__galrefenSpotifyShieldInstalled) return;
          window.__galrefenSpotifyShieldInstalled = true;

          const spCss = `
            [data-testid="ad-slot-container"],
            [data-testid="in-app-message-banner"],
            [data-testid="upgrade-button"],
            a[href*="/premium"],
            div[data-testid="banner-container"] {
              display: none !important;
            }
          `;
          const injectSpCss = () => {
            if (!document.head || document.getElementById('__galrefen_sp_css')) return;
            const s = document.createElement('style');
            s.id = '__galrefen_sp_css';
            s.textContent = spCss;
            document.head.appendChild(s);
          };
          if (document.head) injectSpCss();
          else document.addEventListener('DOMContentLoaded', injectSpCss);

          const origFetch = window.fetch;
          window.fetch = async function(input, init) {
            const urlStr = typeof input === 'string' ? input : (input && input.url) || '';
            const lower = urlStr.toLowerCase();
            if (lower.includes('/ads/') || lower.includes('/ad-logic/') || lower.includes('adeventtracker.spotify.com')) {
              return new Response('{"adPlacements":[],"ads":[]}', {
                status: 200,
                headers: { 'Content-Type': 'application/json' }
              });
            }
            return origFetch.call(this, input, init);
          };

          let mutedForAd = false;
          setInterval(function() {
            try {
              const title = (document.title || '').toLowerCase();
              const adUi = document.querySelector('[data-testid="ad-slot-container"], [data-testid="context-item-info-ad"]');
              const isAd = Boolean(adUi) || title.includes('advertisement') || title === 'spotify — ad';
              const audioEls = document.querySelectorAll('audio,video');
              if (isAd) {
                for (let i = 0; i < audioEls.length; i++) {
                  const el = audioEls[i];
                  mutedForAd = true;
                  el.muted = true;
                  if (Number.isFinite(el.duration) && el.duration > 1 && el.duration <= 60) {
                    el.currentTime = el.duration - 0.1;
                  }
                }
              } else if (mutedForAd) {
                for (let i = 0; i < audioEls.length; i++) { audioEls[i].muted = false; }
                mutedForAd = false;
              }
            } catch (_) {}
          }, 900);
        })();
    """

    // General cosmetic shield; when window.__galrefenBackgroundMedia is set, also overrides
    // visibilitychange / pagehide / blur and resumes non-user pauses so media keeps playing
    // in the background. Media state is reported to window.__galrefenMediaBridge.
    const val BACKGROUND_MEDIA_AND_GENERAL_JS = """
        (function() {
          if (window.__galrefenCoreInjected) return;
          window.__galrefenCoreInjected = true;

          const generalCss = `
            ins.adsbygoogle, [id^="div-gpt-ad"], [id^="google_ads_iframe"],
            [data-ad-slot], [data-google-query-id], .adsbygoogle,
            iframe[src*="doubleclick.net"], iframe[src*="googlesyndication.com"],
            iframe[src*="taboola.com"], iframe[src*="outbrain.com"],
            [id*="taboola-"], .OUTBRAIN, [aria-label="Advertisement"], [aria-label="Sponsored"] {
              display: none !important;
              visibility: hidden !important;
              height: 0 !important;
              min-height: 0 !important;
              pointer-events: none !important;
            }
          `;
          const injectCss = () => {
            if (!document.head || document.getElementById('__galrefen_general_css')) return;
            const s = document.createElement('style');
            s.id = '__galrefen_general_css';
            s.textContent = generalCss;
            document.head.appendChild(s);
          };
          if (document.head) injectCss();
          else document.addEventListener('DOMContentLoaded', injectCss);

          if (window.__galrefenBackgroundMedia) {
            try {
              Object.defineProperty(document, 'hidden', { configurable: true, get: () => false });
              Object.defineProperty(document, 'visibilityState', { configurable: true, get: () => 'visible' });
              Object.defineProperty(document, 'webkitHidden', { configurable: true, get: () => false });
              Object.defineProperty(document, 'webkitVisibilityState', { configurable: true, get: () => 'visible' });
              document.addEventListener('visibilitychange', e => e.stopImmediatePropagation(), true);
              document.addEventListener('webkitvisibilitychange', e => e.stopImmediatePropagation(), true);
              window.addEventListener('pagehide', e => e.stopImmediatePropagation(), true);
              window.addEventListener('blur', e => {
                if (document.querySelector('video,audio')) e.stopImmediatePropagation();
              }, true);
            } catch (_) {}

            let lastUserTapAt = 0;
            window.__galrefenManualPause = false;
            ['pointerdown', 'touchstart', 'mousedown', 'keydown'].forEach(evt => {
              window.addEventListener(evt, () => {
                lastUserTapAt = Date.now();
                window.__galrefenManualPause = false;
              }, { capture: true, passive: true });
            });

            document.addEventListener('pause', function(ev) {
              const target = ev.target;
              if (!target || (target.tagName !== 'VIDEO' && target.tagName !== 'AUDIO')) return;
              if (target.ended || window.__galrefenManualPause) return;
              if ((Date.now() - lastUserTapAt) >= 1100) {
                setTimeout(() => {
                  if (!window.__galrefenManualPause && !target.ended && target.paused) {
                    target.play().catch(() => {});
                  }
                }, 140);
              }
            }, true);
          }

          let lastState = '';
          setInterval(function() {
            try {
              if (!window.__galrefenMediaBridge) return;
              const media = document.querySelectorAll('video,audio');
              let isPlaying = false;
              for (let i = 0; i < media.length; i++) {
                const m = media[i];
                if (!m.paused && !m.ended && m.readyState >= 2) { isPlaying = true; break; }
              }
              const msMeta = navigator.mediaSession && navigator.mediaSession.metadata;
              const title = (msMeta && msMeta.title) || document.title || location.hostname;
              const artist = (msMeta && msMeta.artist) || location.hostname;
              const sig = isPlaying + '|' + title + '|' + artist;
              if (sig !== lastState) {
                lastState = sig;
                window.__galrefenMediaBridge.onMediaState(isPlaying, String(title), String(artist));
              }
            } catch (_) {}
          }, 1400);
        })();
    """
}
