package cl.dalbelor.till

/**
 * A single-method interface, so a lambda can implement it, that writes a slice of an array under a
 * timeout and returns an Int.
 */
internal fun interface BulkConnection {
    fun write(bytes: ByteArray, offset: Int, length: Int, timeoutMs: Int): Int
}
