package cl.dalbelor.till

/**
 * The page's permit to install: a challenge is pending until the page answers it, then held.
 */
class UpdateLease {
    var pending: String? = null
        private set
    var held: String? = null
        private set

    fun begin(id: String) { pending = id }
    /** A report without id, or one answering the pending challenge. */
    fun accepts(requestId: String?) = requestId == null || requestId == pending
    fun accept(requestId: String): Boolean {
        if (requestId != pending) return false
        held = requestId; pending = null; return true
    }
    /** A held permit blocks the till's input. */
    fun blocksInput() = held != null

    /** The permit the page must release, if any; clears the lease. */
    fun release(): String? { val permit = held ?: pending; held = null; pending = null; return permit }
    fun navigation() = release()
}
