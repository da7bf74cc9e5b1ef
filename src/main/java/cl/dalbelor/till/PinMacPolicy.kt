/*
 * Holds the pure rules behind OfflinePinMac: a strict hash decode and a per-boot sliding-window
 * limit.
 */
package cl.dalbelor.till

object PinMacPolicy {
    const val LIMIT = 20
    const val WINDOW_MS = 60_000L

    fun decode(hash: String, decode: (String) -> ByteArray, encode: (ByteArray) -> String): ByteArray {
        // 43 characters plus one '=' decode to exactly 32 bytes. The re-encode check rejects
        // non-canonical trailing bits.
        if (!Regex("^[A-Za-z0-9+/]{43}=$").matches(hash)) fail(ErrorCode.BAD_REQUEST)
        val bytes = try { decode(hash) } catch (_: IllegalArgumentException) { fail(ErrorCode.BAD_REQUEST) }
        if (bytes.size != 32 || encode(bytes) != hash) fail(ErrorCode.BAD_REQUEST)
        return bytes
    }

    fun reserve(previousBoot: Int?, attempts: List<Long>, boot: Int, now: Long): List<Long> {
        // Negative values, more than LIMIT entries or out-of-order times are treated as tampered
        // storage.
        if (boot < 0 || now < 0 || (previousBoot != null && previousBoot < 0) || attempts.size > LIMIT || attempts.any { it < 0 } || attempts.zipWithNext().any { it.first > it.second }) fail(ErrorCode.FAILED)
        val current = when {
            previousBoot == null -> if (attempts.isEmpty()) emptyList() else fail(ErrorCode.FAILED)
            previousBoot != boot -> emptyList()
            else -> {
                if (attempts.any { it > now }) fail(ErrorCode.FAILED)
                // Example: with attempts [1000, 70000] and now 75000, 1000 is dropped because
                // 74000 ≥ 60000. The result is [70000, 75000].
                attempts.filter { now - it < WINDOW_MS }
            }
        }
        // Tighter limit during the first window after boot
        val limit = if (now < WINDOW_MS) LIMIT / 4 else LIMIT
        if (current.size >= limit) fail(ErrorCode.FAILED)
        return current + now
    }
}
