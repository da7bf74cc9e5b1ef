package cl.dalbelor.till

/**
 * Installer sessions being written, abandoned unless handed off to the system. Thread-safe.
 */
class UpdateStaging(private val abandon: (Int) -> Unit) {
    private val tracked = mutableSetOf<Int>()
    private var closed = false

    /** False, and the session abandoned, once closed. */
    fun track(id: Int): Boolean {
        if (synchronized(this) { if (!closed) tracked += id; !closed }) return true
        abandon(id); return false
    }
    fun discard(id: Int) { synchronized(this) { tracked -= id }; abandon(id) }
    fun handoff(id: Int) { synchronized(this) { tracked -= id } }
    fun close() { synchronized(this) { closed = true; tracked.toList().also { tracked.clear() } }.forEach(abandon) }
}
