/*
 * Validates bridge messages and shapes replies. parse checks id and op, and requires printer and
 * bytes only for "print". decode checks a Base64 payload's size, padding and alphabet before
 * decoding it. writePrintBytes sends the bytes over a BulkConnection in chunks. Every rejection
 * goes through fail, which throws PrintFailure with an ErrorCode.
 */
package cl.dalbelor.till

object PrintProtocol {
    /**
     * Accepts 1 to 256 characters, with no C0 control character and no DEL.
     */
    fun validName(value: String) =
        value.isNotEmpty() && value.length <= 256 &&
            value.none { it.code < 32 || it.code == 127 }

    internal fun parse(fields: Map<String, Any?>): BridgeRequest {
        val id = fields["id"] as? String ?: fail(ErrorCode.BAD_REQUEST)
        if (id.isEmpty() || id.length > 128) fail(ErrorCode.BAD_REQUEST)
        val op = fields["op"] as? String ?: fail(ErrorCode.BAD_REQUEST)
        if (op !in setOf("hello", "printers", "print")) fail(ErrorCode.BAD_REQUEST)

        // For "hello" and "printers", every field other than id and op is ignored.
        if (op != "print") return BridgeRequest(id, op)
        val printer = fields["printer"] as? String ?: fail(ErrorCode.BAD_REQUEST)
        val bytes = fields["bytes"] as? String ?: fail(ErrorCode.BAD_REQUEST)
        // title is optional and only type-checked; it is not passed on.
        if (!validName(printer) || (fields["title"] != null && fields["title"] !is String)) fail(ErrorCode.BAD_REQUEST)
        return BridgeRequest(id, op, printer, bytes)
    }

    fun success(id: String, result: Map<String, Any?>) = mapOf("id" to id, "ok" to true, "result" to result)
    fun error(id: String?, code: ErrorCode) = mapOf("id" to id, "ok" to false, "error" to mapOf("code" to code.name))

    fun decode(value: String, decoder: (String) -> ByteArray): ByteArray {
        // This is a cheap cap applied before scanning: 4 × ((2097152 + 2) / 3) = 2796204
        // characters.
        if (value.length > 4 * ((MAX_PRINT_BYTES + 2) / 3)) fail(ErrorCode.TOO_LARGE)
        if (value.isEmpty() || value.length % 4 != 0) fail(ErrorCode.BAD_REQUEST)
        val padding = when { value.endsWith("==") -> 2; value.endsWith("=") -> 1; else -> 0 }
        // Example: "QUJD" gives 3 bytes, and "QUI=" gives 4 / 4 × 3 − 1 = 2 bytes.
        val expected = value.length / 4 * 3 - padding
        // At the character cap with no padding, 2796204 / 4 × 3 = 2097153 bytes, which is over the
        // limit.
        if (expected > MAX_PRINT_BYTES) fail(ErrorCode.TOO_LARGE)
        for (index in value.indices) {
            val c = value[index]
            // '=' is accepted only in the final padding positions, so an '=' anywhere earlier
            // fails.
            val valid = index >= value.length - padding && c == '=' || c in 'A'..'Z' || c in 'a'..'z' || c in '0'..'9' || c == '+' || c == '/'
            if (!valid) fail(ErrorCode.BAD_REQUEST)
        }
        val bytes = try { decoder(value) } catch (_: IllegalArgumentException) { fail(ErrorCode.BAD_REQUEST) }
        // The decoder's output must match the size computed from length and padding.
        if (bytes.size != expected || bytes.isEmpty()) fail(ErrorCode.BAD_REQUEST)
        return bytes
    }
}

const val MAX_PRINT_BYTES = 2 * 1024 * 1024
const val USB_CHUNK_BYTES = 16 * 1024
const val USB_TIMEOUT_MS = 10_000

/**
 * It returns Nothing, so it can end an elvis expression or a when branch.
 */
fun fail(code: ErrorCode): Nothing = throw PrintFailure(code)

/**
 * Writes chunks of at most 16 KiB, each with a timeout of min(10 s, remaining budget). The budget,
 * interruption and beforeWrite are rechecked before every chunk, and partial writes advance by the returned
 * count.
 */
internal fun writePrintBytes(bytes: ByteArray, connection: BulkConnection, remainingMs: () -> Long = { Long.MAX_VALUE }, beforeWrite: () -> Boolean = { true }) {
    if (bytes.isEmpty()) fail(ErrorCode.BAD_REQUEST)
    if (bytes.size > MAX_PRINT_BYTES) fail(ErrorCode.TOO_LARGE)
    var offset = 0
    while (offset < bytes.size) {
        val remaining = remainingMs()
        if (remaining <= 0 || Thread.currentThread().isInterrupted || !beforeWrite()) fail(ErrorCode.PRINT_FAILED)
        // Example: 40000 bytes are sent as 16384, 16384 and 7232.
        val length = minOf(USB_CHUNK_BYTES, bytes.size - offset)
        // A remaining budget of 4500 ms gives a 4500 ms timeout, and 30000 ms gives 10000 ms.
        val wrote = connection.write(bytes, offset, length, minOf(USB_TIMEOUT_MS.toLong(), remaining).toInt())
        // A zero or oversized count fails rather than letting the loop spin or skip bytes.
        if (wrote <= 0 || wrote > length) fail(ErrorCode.PRINT_FAILED)
        offset += wrote
    }
}
