/*
 * Decides whether a downloaded archive may replace the installed app, comparing it against the
 * manifest and the running build.
 */
package com.zalrevan.app.update

object UpdateIdentity {
    /**
     * An empty current signer set always rejects, so two empty sets never match.
     */
    fun accepts(
        expectedPackage: String, currentVersion: Long, manifestVersion: Long,
        archivePackage: String?, archiveVersion: Long,
        currentSigners: Set<String>, archiveSigners: Set<String>
    ): Boolean = archivePackage == expectedPackage &&
        archiveVersion == manifestVersion && archiveVersion > currentVersion &&
        currentSigners.isNotEmpty() && archiveSigners == currentSigners
}
