"""Stand-in for the web endpoints Galrefen calls, for tests on a machine without network.

This is NOT the real search engine, encyclopedia, instant-answer API or update site: it is a
small local HTTPS server that answers the same URLs in the same formats (Bing-like HTML and RSS,
Wikipedia-API-like JSON, DuckDuckGo-API-like JSON, plain result pages, an update manifest with an
APK). Every answer is built per request from the pages in stubs/corpus.json, by case-insensitive
word overlap with the query, ranked by the number of query words a page holds. A query whose words
are in no page gets 200 with empty lists. Started and stopped by stubs/stand-in.sh, which points
the host names at 127.0.0.1 through a JVM hosts file and a truststore.

    python3 stubs/stand_in.py --hosts                      # prints every host name served
    python3 stubs/stand_in.py --cert C --key K --dir D     # serves on 127.0.0.1:443
"""
import argparse
import hashlib
import html
import json
import os
import re
import ssl
import zipfile
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, quote, unquote, urlsplit

HERE = os.path.dirname(os.path.abspath(__file__))
with open(os.path.join(HERE, "corpus.json"), encoding="utf-8") as f:
    PAGES = json.load(f)["pages"]
FIXED_HOSTS = ["www.bing.com", "en.wikipedia.org", "api.duckduckgo.com", "updates.galrefen.test"]
UPDATES = "https://updates.galrefen.test"
STOP = {"a", "an", "the", "of", "and", "or", "is", "are", "was", "to", "in", "on", "for", "by",
        "with", "as", "at", "it", "its", "be", "do", "does", "what", "how", "why", "who", "which",
        "that", "this", "from"}


def all_hosts():
    return FIXED_HOSTS + sorted({urlsplit(p["url"]).hostname for p in PAGES})


def words(text):
    return re.findall(r"[a-z0-9]+", text.lower())


def query_words(q):
    return {w for w in words(q) if len(w) > 1 and w not in STOP}


def text_of(p):
    return " ".join(p["paragraphs"])


def sentences(p, n=None):
    found = [s for s in re.split(r"(?<=\.)\s+", text_of(p)) if s]
    return found[:n] if n else found


def wiki_url(title):
    return "https://en.wikipedia.org/wiki/" + quote(title.replace(" ", "_"), safe="()',")


def search(q):
    """Pages sharing words with q: most distinct matching words first, then most occurrences."""
    qw = query_words(q)
    ranked = []
    for i, p in enumerate(PAGES):
        pw = words(" ".join([p["title"], p["wiki"], text_of(p)]))
        hits = qw & set(pw)
        if hits:
            ranked.append((-len(hits), -sum(w in qw for w in pw), i))
    return [PAGES[i] for _, _, i in sorted(ranked)]


def find_title(t):
    """The page whose Wikipedia title (or an alias, as a redirect) is t, case-insensitively."""
    t = t.replace("_", " ").strip().lower()
    for p in PAGES:
        if t == p["wiki"].lower():
            return p, None
        for a in p.get("aliases", []):
            if t == a.lower():
                return p, a
    return None, None


def snippet(p, qw):
    """First sentence holding a query word, query words wrapped the way the real API marks them."""
    s = next((s for s in sentences(p) if qw & set(words(s))), sentences(p)[0])
    mark = lambda m: f'<span class="searchmatch">{m[0]}</span>' if m[0].lower() in qw else m[0]
    return re.sub(r"[A-Za-z0-9]+", mark, html.escape(s.rstrip(".")))


def int_param(qs, key, default):
    try:
        return int(qs.get(key, default))
    except ValueError:
        return default


def extract(p, qs):
    """exsentences=N gives the first N sentences, exintro the first paragraph, else all the text."""
    n = int_param(qs, "exsentences", 0)
    return " ".join(sentences(p, n)) if n else p["paragraphs"][0] if "exintro" in qs else text_of(p)


def wiki_page(p, qs, index=None):
    page = {"pageid": p["pageid"], "ns": 0, "title": p["wiki"], "extract": extract(p, qs),
            "contentmodel": "wikitext", "pagelanguage": "en", "fullurl": wiki_url(p["wiki"])}
    if index is not None:
        page["index"] = index
    return page


def wiki_api(qs):
    if qs.get("list") == "search":
        q = qs.get("srsearch", "")
        hits = search(q)[:int_param(qs, "srlimit", 10)]
        qw = query_words(q)
        found = [{"ns": 0, "title": p["wiki"], "pageid": p["pageid"], "snippet": snippet(p, qw),
                  "wordcount": len(words(text_of(p)))} for p in hits]
        return {"batchcomplete": "", "query": {"searchinfo": {"totalhits": len(found)}, "search": found}}
    if qs.get("generator") == "search":
        hits = search(qs.get("gsrsearch", ""))[:int_param(qs, "gsrlimit", 10)]
        if not hits:
            return {"batchcomplete": ""}
        pages = {str(p["pageid"]): wiki_page(p, qs, i + 1) for i, p in enumerate(hits)}
        return {"batchcomplete": "", "query": {"pages": pages}}
    if "titles" in qs:
        pages, redirects = {}, []
        for i, t in enumerate(qs["titles"].split("|")):
            p, alias = find_title(t)
            if p:
                pages[str(p["pageid"])] = wiki_page(p, qs)
                if alias:
                    redirects.append({"from": alias, "to": p["wiki"]})
            else:
                t = t.replace("_", " ").strip()
                pages[str(-1 - i)] = {"ns": 0, "title": t[:1].upper() + t[1:], "missing": ""}
        q = {"pages": pages}
        if redirects:
            q["redirects"] = redirects
        return {"batchcomplete": "", "query": q}
    return {"error": {"code": "badvalue", "info": "Unsupported query for the stand-in."}}


def ddg(q):
    hits = search(q)
    if not hits:
        return {"Heading": "", "AbstractText": "", "AbstractURL": "", "AbstractSource": "",
                "RelatedTopics": [], "Type": ""}
    top = hits[0]
    related = [{"Text": r, "FirstURL": wiki_url(r.split(" - ")[0])} for r in top["related"]]
    related += [{"Text": f"{p['wiki']} - {sentences(p)[0]}", "FirstURL": wiki_url(p["wiki"])}
                for p in hits[1:]]
    return {"Heading": top["wiki"], "AbstractText": top["paragraphs"][0],
            "AbstractURL": wiki_url(top["wiki"]), "AbstractSource": "Wikipedia",
            "RelatedTopics": related, "Type": "A"}


def bing(q, rss):
    hits, e = search(q), html.escape
    if rss:
        items = "".join(f"<item><title>{e(p['title'])}</title><link>{e(p['url'])}</link>"
                        f"<description>{e(' '.join(sentences(p, 2)))}</description></item>" for p in hits)
        return ('<?xml version="1.0" encoding="utf-8" ?><rss version="2.0"><channel>'
                f"<title>Bing: {e(q)}</title><link>https://www.bing.com/search?q={quote(q)}</link>"
                f"<description>Search results</description>{items}</channel></rss>"), "text/xml"
    items = "".join(f'<li class="b_algo"><h2><a href="{e(p["url"])}">{e(p["title"])}</a></h2>'
                    f'<div class="b_caption"><p>{e(" ".join(sentences(p, 2)))}</p></div></li>' for p in hits)
    return (f"<!DOCTYPE html><html><head><title>{e(q)} - Search</title></head><body>"
            f'<ol id="b_results">{items}</ol></body></html>'), "text/html; charset=utf-8"


def page_html(p, title, heading):
    paras = "".join(f"<p>{html.escape(t)}</p>" for t in p["paragraphs"])
    return (f"<!DOCTYPE html><html><head><title>{html.escape(title)}</title></head><body>"
            f"<h1>{html.escape(heading)}</h1>{paras}</body></html>")


def make_updates(out_dir):
    """Writes a small zip as the APK, and the manifests whose sha256 is that file's (or a wrong one, or none)."""
    apk = os.path.join(out_dir, "galrefen.apk")
    with zipfile.ZipFile(apk, "w") as z:
        for name, body in [("AndroidManifest.xml", "stand-in manifest\n"), ("classes.dex", "stand-in\n")]:
            z.writestr(zipfile.ZipInfo(name, (2024, 1, 1, 0, 0, 0)), body)
    with open(apk, "rb") as f:
        data = f.read()
    info = {"versionName": "2.3.0", "versionCode": 23, "apkUrl": UPDATES + "/galrefen.apk",
            "sha256": hashlib.sha256(data).hexdigest(),
            "notes": "Stand-in update: faster search and a fresh look."}
    bad = dict(info, sha256=hashlib.sha256(data + b"!").hexdigest())
    no_sha = {k: v for k, v in info.items() if k != "sha256"}
    return {"/version.json": (json.dumps(info), "application/json"),
            "/galrefen-bad.json": (json.dumps(bad), "application/json"),
            "/galrefen-no-sha256.json": (json.dumps(no_sha), "application/json"),
            "/galrefen.apk": (data, "application/vnd.android.package-archive")}


class Handler(BaseHTTPRequestHandler):
    updates = {}

    def send(self, code, body, ctype):
        data = body if isinstance(body, bytes) else body.encode("utf-8")
        self.send_response(code)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_GET(self):
        host = (self.headers.get("Host") or "").split(":")[0].lower()
        u = urlsplit(self.path)
        qs = {k: v[0] for k, v in parse_qs(u.query).items()}
        path = unquote(u.path)
        js = lambda obj: self.send(200, json.dumps(obj), "application/json; charset=utf-8")
        if host == "www.bing.com" and path == "/search":
            return self.send(200, *bing(qs.get("q", ""), qs.get("format") == "rss"))
        if host == "api.duckduckgo.com" and path == "/":
            return js(ddg(qs.get("q", "")))
        if host == "updates.galrefen.test" and path in self.updates:
            return self.send(200, *self.updates[path])
        if host == "en.wikipedia.org":
            if path == "/w/api.php":
                return js(wiki_api(qs))
            for prefix in ("/wiki/", "/api/rest_v1/page/summary/"):
                if path.startswith(prefix):
                    p, _ = find_title(path[len(prefix):])
                    if p and prefix == "/wiki/":
                        page = page_html(p, p["wiki"] + " - Wikipedia", p["wiki"])
                        return self.send(200, page, "text/html; charset=utf-8")
                    if p:
                        return js({"type": "standard", "title": p["wiki"], "pageid": p["pageid"],
                                   "extract": p["paragraphs"][0],
                                   "content_urls": {"desktop": {"page": wiki_url(p["wiki"])}}})
        for p in PAGES:
            pu = urlsplit(p["url"])
            if host == pu.hostname and path.rstrip("/") == pu.path.rstrip("/"):
                return self.send(200, page_html(p, p["title"], p["title"]), "text/html; charset=utf-8")
        self.send(404, "<html><head><title>Not found</title></head><body><p>Not found.</p></body></html>",
                  "text/html; charset=utf-8")


def main():
    ap = argparse.ArgumentParser(description="Stand-in for Galrefen's web endpoints (not the real services).")
    ap.add_argument("--hosts", action="store_true", help="print the host names served and exit")
    ap.add_argument("--cert")
    ap.add_argument("--key")
    ap.add_argument("--dir", default="target/stub", help="where the served APK is written")
    ap.add_argument("--bind", default="127.0.0.1")
    ap.add_argument("--port", type=int, default=443)
    a = ap.parse_args()
    if a.hosts:
        return print(" ".join(all_hosts()))
    os.makedirs(a.dir, exist_ok=True)
    Handler.updates = make_updates(a.dir)
    server = ThreadingHTTPServer((a.bind, a.port), Handler)
    ctx = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    ctx.load_cert_chain(a.cert, a.key)
    # The handshake runs in the request's thread, so a stalled client does not block accept().
    server.socket = ctx.wrap_socket(server.socket, server_side=True, do_handshake_on_connect=False)
    server.serve_forever()


if __name__ == "__main__":
    main()
