package cl.dalbelor.till

/**
 * Whether the till may be updated now. No rule needs the clock yet. Main thread only.
 */
class UpdateSafety(@Suppress("UNUSED_PARAMETER") clock: () -> Long) {
    // null until the page reports, and again after a navigation.
    private var pageBusy: Boolean? = null
    private var printing = 0
    var installLocked = false
        private set

    fun report(busy: Boolean) { pageBusy = busy }
    fun navigation() { pageBusy = null }

    /** Refused while installing; otherwise one more print in flight. */
    fun printStarted(): Boolean { if (installLocked) return false; printing++; return true }
    fun printFinished() { if (printing > 0) printing-- }

    fun restoreInstalling() { installLocked = true }
    fun unlock() { installLocked = false }
    /** Takes the install lock only when idle. */
    fun lockIfIdle(): Boolean { if (busy()) return false; installLocked = true; return true }

    /** An unknown page counts as busy. */
    fun busy() = pageBusy != false || printing > 0 || installLocked
}
