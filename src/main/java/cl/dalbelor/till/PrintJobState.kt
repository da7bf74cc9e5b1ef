package cl.dalbelor.till

/**
 * The deadline is fixed at construction. start succeeds at most once and only before the deadline.
 * After finish, no time remains.
 */
class PrintJobState(private val now: () -> Long) {
    private val deadline = now() + PRINT_DEADLINE_MS
    private var started = false
    @Volatile private var completed = false

    fun remainingMs(): Long = if (completed) 0L else (deadline - now()).coerceAtLeast(0L)
    fun start(): Boolean = if (started || remainingMs() <= 0) false else { started = true; true }
    fun finish(): Boolean = if (completed) false else { completed = true; true }
}
