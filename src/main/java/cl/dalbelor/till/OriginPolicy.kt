package cl.dalbelor.till

import java.net.URI

class OriginPolicy(val origin: String, private val allowLocal: Boolean = false) {
    private val expected: URI = requireNotNull(parse(origin)) { "Invalid till origin" }

    init {
        val allowed = setOf("test.till.example", "pos.till-vendor.example")
        require((expected.host in allowed || (allowLocal && origin == "http://127.0.0.1:18960")) && expected.rawPath.isNullOrEmpty() && expected.rawQuery == null && expected.rawFragment == null)
    }

    fun allows(url: String?): Boolean {
        val target = parse(url) ?: return false
        return target.scheme.equals(expected.scheme, true) && target.host.equals(expected.host, true) && port(target) == port(expected)
    }

    /**
     * A missing port defaults to 80 for "http" and to 443 for anything else.
     */
    private fun port(uri: URI) = if (uri.port != -1) uri.port else if (uri.scheme == "http") 80 else 443

    private fun parse(url: String?): URI? = try {
        // Control characters, spaces, backslashes and DEL are rejected before URI parsing.
        if (url.isNullOrEmpty() || url.any { it <= ' ' || it == '\\' || it == '\u007f' }) null else
            URI(url).takeIf {
                val allowedScheme = it.scheme?.lowercase() == "https" || (allowLocal && it.scheme == "http" && it.host == "127.0.0.1" && it.port == 18960)
                // User info, port 0 and a '%' in the authority are refused.
                allowedScheme && !it.host.isNullOrEmpty() && it.rawUserInfo == null && it.port in -1..65535 && it.port != 0 && !it.rawAuthority.contains('%')
            }
    } catch (_: Exception) { null }
}
