package cl.dalbelor.till

import java.io.File

/** What UpdateInstallFlow asks of the till; BeginInstallFlow is the Android side. */
interface InstallSteps {
    val installed: InstalledUpdateIdentity
    fun canInstall(): Boolean
    /** Drops the permit and shows the unknown-sources permission guide. */
    fun guide()
    /** Freezes the till in "installing". */
    fun freeze()
    /** Runs [task] on the worker; [done] gets its session id, or null if it threw, on the main thread. */
    fun background(task: () -> Int, done: (Int?) -> Unit)
    /** The archive's identity, read on the worker. */
    fun identity(file: File): ApkUpdateIdentity
    /** Writes [file] into a new installer session on the worker. */
    fun stage(file: File): Int
    fun commit(id: Int)
    /** Unfreezes, drops the permit and tells the user. */
    fun fail()
}

/**
 * Installs a verified download: only when idle, only with the install permission, under the
 * install lock, verifying the file again before staging it.
 */
class UpdateInstallFlow(private val safety: UpdateSafety, private val steps: InstallSteps) {
    /** "busy", "permission" or "installing". */
    fun installVerified(file: File, verified: UpdateManifest): String {
        if (safety.busy()) return "busy"
        if (!steps.canInstall()) { steps.guide(); return "permission" }
        if (!safety.lockIfIdle()) return "busy"
        steps.freeze()
        steps.background({ UpdateVerification.archive(file, verified, steps.installed, steps.identity(file)); steps.stage(file) }) { id ->
            if (id != null) steps.commit(id) else { safety.unlock(); steps.fail() } }
        return "installing"
    }
}

/** The Android side of UpdateInstallFlow, through AppUpdater's internal members. */
class BeginInstallFlow(private val updater: AppUpdater, private val verified: UpdateManifest) : InstallSteps {
    override val installed get() = updater.installed
    override fun canInstall() = updater.canInstall()
    override fun guide() { updater.releasePermit(); updater.permissionGuide() }
    override fun freeze() {
        // The freeze overlay replaces any open dialog and any prompt put off until idle.
        updater.dialog?.dismiss(); updater.waitForIdle = false; updater.manualWhenIdle = false
        updater.freeze(true); updater.state = "installing"; updater.renderRow?.invoke()
    }
    override fun background(task: () -> Int, done: (Int?) -> Unit) {
        updater.worker.execute { val id = runCatching(task).getOrNull(); updater.onMain { done(id) } }
    }
    override fun identity(file: File) = updater.archiveIdentity(file)
    override fun stage(file: File) = updater.stage(file, verified)
    override fun commit(id: Int) = updater.commit(id)
    override fun fail() {
        updater.freeze(false); updater.releasePermit(); updater.state = "available"; updater.renderRow?.invoke()
        updater.message(updater.tr("这个新版本不能装，请联系我们", "No se puede instalar. Contáctenos"))
    }
}
