package cl.dalbelor.till

import java.net.URI

/** Every refusal of the updater. */
class UpdateRejected(reason: String) : Exception(reason)

/** Refuses anything but an https URL with a host. */
fun requireHttps(address: String) {
    val uri = runCatching { URI(address) }.getOrNull()
    if (uri == null || !"https".equals(uri.scheme, ignoreCase = true) || uri.host.isNullOrEmpty()) throw UpdateRejected("https")
}

/** Release notes: Spanish for "es", Chinese otherwise. */
class UpdateNotes(private val zh: List<String>, private val es: List<String>) {
    fun lines(language: String) = if (language == "es") es else zh

    companion object {
        fun parse(map: Map<*, *>) = UpdateNotes(lines(map["zh"], "zh"), lines(map["es"], "es"))

        private fun lines(value: Any?, key: String): List<String> =
            (value as? List<*>)?.map { it as? String ?: throw UpdateRejected(key) } ?: throw UpdateRejected(key)
    }
}

/** The server's description of one update. */
class UpdateManifest(
    val product: String,
    val channel: String,
    val packageName: String,
    val versionCode: Long,
    val versionName: String,
    val url: String,
    val sha256: String,
    val notes: UpdateNotes,
) {
    companion object {
        private val hex = Regex("[0-9a-fA-F]{64}")

        /** Refuses wrong or missing fields; url must be https, sha256 64 hex digits (kept lowercase). */
        fun parse(map: Map<String, Any?>): UpdateManifest {
            fun text(key: String) = (map[key] as? String)?.takeIf { it.isNotEmpty() } ?: throw UpdateRejected(key)
            val code = when (val value = map["versionCode"]) { is Int -> value.toLong(); is Long -> value; else -> null }
                ?.takeIf { it > 0 } ?: throw UpdateRejected("versionCode")
            val url = text("url").also(::requireHttps)
            val sha256 = text("sha256").takeIf(hex::matches)?.lowercase() ?: throw UpdateRejected("sha256")
            val notes = UpdateNotes.parse(map["releaseNotes"] as? Map<*, *> ?: throw UpdateRejected("releaseNotes"))
            return UpdateManifest(text("product"), text("channel"), text("packageName"), code, text("versionName"), url, sha256, notes)
        }
    }
}

/** The candidate's version and notes when there is one, else the bundled ones. */
fun visibleUpdateNotes(candidate: UpdateManifest?, bundled: Pair<String, UpdateNotes>) =
    candidate?.let { it.versionName to it.notes } ?: bundled

data class InstalledUpdateIdentity(
    val product: String,
    val packageName: String,
    val channel: String,
    val versionCode: Long,
    val certificates: Set<String>,
)

data class ApkUpdateIdentity(
    val product: String,
    val packageName: String,
    val channel: String,
    val versionCode: Long,
    val versionName: String,
    val certificates: Set<String>,
)

/** "Later" hides automatic prompts of one version for one day. */
class UpdateDeferral(private val laterVersion: Long, private val laterDay: String) {
    fun suppress(versionCode: Long, day: String) = versionCode == laterVersion && day == laterDay
}
