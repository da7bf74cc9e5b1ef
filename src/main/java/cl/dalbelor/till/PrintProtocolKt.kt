@file:JvmName("PrintProtocolKt")

package cl.dalbelor.till

const val MAX_PRINT_BYTES = 2 * 1024 * 1024
const val USB_CHUNK_BYTES = 16 * 1024
const val USB_TIMEOUT_MS = 10_000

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
        val length = minOf(USB_CHUNK_BYTES, bytes.size - offset)
        val wrote = connection.write(bytes, offset, length, minOf(USB_TIMEOUT_MS.toLong(), remaining).toInt())
        // A zero or over-length count fails, so the loop always makes progress.
        if (wrote <= 0 || wrote > length) fail(ErrorCode.PRINT_FAILED)
        offset += wrote
    }
}
