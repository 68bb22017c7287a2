/*
 * Carries the installed and remote version details from an update check, with an optional error
 * message.
 */
package com.galrefen.browser.update

data class UpdateCheckResult(
    val currentVersionName: String,
    val currentVersionCode: Long,
    val remoteVersionName: String?,
    val remoteVersionCode: Long,
    val apkDownloadUrl: String?,
    val expectedSha256: String?,
    val notes: String?,
    val error: String? = null,
) {
    /**
     * For example, current 12 and remote 13 with a non-blank URL and no error gives true. Equal
     * codes give false, and remoteVersionName is never checked.
     */
    val isUpdateAvailable: Boolean
        get() = error == null &&
            remoteVersionCode > currentVersionCode &&
            !apkDownloadUrl.isNullOrBlank()
}
