/*
 * Checks updates against the installed app: isNewer decides whether a manifest offers a later
 * build of the same product, channel and package, and archive checks a downloaded APK against both
 * the manifest and the install, throwing UpdateRejected with the reason of the first rule broken.
 */
package cl.dalbelor.till

import java.io.File
import java.security.MessageDigest

object UpdateVerification {
    /** Same product, channel and package, higher version code. */
    fun isNewer(manifest: UpdateManifest, installed: InstalledUpdateIdentity) =
        manifest.product == installed.product && manifest.channel == installed.channel &&
            manifest.packageName == installed.packageName && manifest.versionCode > installed.versionCode

    /** Refuses a downloaded APK that is not exactly the manifest's update of this install. */
    fun archive(file: File, update: UpdateManifest, installed: InstalledUpdateIdentity, apk: ApkUpdateIdentity) {
        // The hash is checked first, so the APK's identity is trusted only for the exact bytes the
        // manifest names; both sides are lowercase hex.
        if (sha256(file) != update.sha256) throw UpdateRejected("sha256")
        if (apk.product != installed.product || apk.packageName != installed.packageName || apk.channel != installed.channel)
            throw UpdateRejected("package")
        if (apk.versionCode != update.versionCode || apk.versionName != update.versionName || apk.versionCode <= installed.versionCode)
            throw UpdateRejected("version")
        // An empty set is refused so two empty sets never match; any added or missing certificate
        // fails.
        if (apk.certificates.isEmpty() || apk.certificates != installed.certificates) throw UpdateRejected("signer")
    }

    private fun sha256(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        // Reads 64 KiB at a time, so memory use does not grow with the file.
        file.inputStream().use { input -> val buffer = ByteArray(65_536)
            while (true) { val count = input.read(buffer); if (count < 0) break; digest.update(buffer, 0, count) } }
        // %02x on a negative byte prints its unsigned value, so -1 gives "ff" and every byte gives
        // two digits.
        return digest.digest().joinToString("") { "%02x".format(it) }
    }
}
