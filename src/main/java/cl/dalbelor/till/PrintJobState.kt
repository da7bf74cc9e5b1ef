package cl.dalbelor.till

/**
 * The deadline is fixed at construction. start succeeds at most once and only before the deadline.
 * After finish, no time remains. The worker and the main thread both call beginWrite and finish, so
 * they agree under the lock: finish answers null once the job is already finished.
 */
class PrintJobState(private val now: () -> Long) {
    /** error is what the page gets: null only for a job that ended well. */
    class Outcome(val error: ErrorCode?)

    private val deadline = now() + PRINT_DEADLINE_MS
    private var started = false
    @Volatile private var completed = false

    fun remainingMs(): Long = if (completed) 0L else (deadline - now()).coerceAtLeast(0L)
    fun start(): Boolean = if (started || remainingMs() <= 0) false else { started = true; true }
    fun beginWrite(): Boolean = synchronized(this) { started && remainingMs() > 0 }
    fun finish(error: ErrorCode?, lost: Boolean): Outcome? = synchronized(this) {
        if (completed) null else { completed = true; Outcome(error ?: if (lost) ErrorCode.PRINT_FAILED else null) }
    }
}

/**
 * Total time budget for one print job, counted from PrintJobState construction.
 */
const val PRINT_DEADLINE_MS = 28_000L
