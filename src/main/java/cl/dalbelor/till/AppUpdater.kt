/*
 * Checks a remote manifest for a newer build of this app, downloads and verifies the APK, and
 * installs it through an Android PackageInstaller session. Network and file work run on one
 * background executor, and every result is posted back to the main thread, where the string
 * `state` moves through checking, current or available, downloading and installing. Before an
 * install starts, a challenge id is sent out through `challenge` and must come back through
 * `guard()` while the lease accepts it. The session id, target version and final result are kept
 * in shared preferences, so `start()` and `resume()` can finish an install that outlived the
 * activity.
 */
package cl.dalbelor.till

import android.app.Activity
import android.app.AlertDialog
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import java.util.concurrent.Executors

import org.json.JSONArray
import org.json.JSONObject

class AppUpdater(
    private val activity: Activity,
    private val challenge: (String) -> Unit,
    private val release: (String) -> Unit,
    internal val freeze: (Boolean) -> Unit,
) {
    /**
     * Handler for the main looper; `onMain`, the install poll and the periodic check all post
     * through it, and `close()` clears all of its callbacks at once.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * Single background thread for the manifest fetch and the APK download, so the two never
     * overlap; `shutdownNow()` in `close()` interrupts it.
     */
    internal val worker = Executors.newSingleThreadExecutor()
    private val prefs = activity.getSharedPreferences("app-updates", Context.MODE_PRIVATE)
    internal val safety = UpdateSafety(SystemClock::elapsedRealtime)
    /**
     * Lazy, so the package manager is only asked for this app's signing and version data on first
     * use by a check or a verification.
     */
    internal val installed by lazy { installedIdentity() }
    /**
     * The language stored by the last `guard()` call; any value other than "es" selects the
     * Chinese strings in `tr`.
     */
    private var language = prefs.getString("language", "zh") ?: "zh"
    /**
     * Holds one of "unavailable", "checking", "current", "available", "downloading" or
     * "installing", and is read by `renderRow` and by the guards at the top of most methods.
     */
    internal var state = "unavailable"
    private var progress = 0
    private var candidate: UpdateManifest? = null
    private var downloaded: File? = null
    internal var dialog: AlertDialog? = null
    /**
     * Pending action that `beginInstall` sets and that `guard()` runs once the matching challenge
     * id is accepted; cleared whenever the permit is released.
     */
    private var challengeReply: (() -> Unit)? = null
    internal val lease = UpdateLease()
    internal var waitForIdle = false
    private var waitingPermission = false
    internal var manualWhenIdle = false
    private var closed = false
    internal var renderRow: (() -> Unit)? = null
    /**
     * Tracks staged installer sessions, and abandons any session it is told to discard.
     */
    internal val staging = UpdateStaging { sessionId ->
        runCatching { activity.packageManager.packageInstaller.abandonSession(sessionId) }
    }

    internal fun tr(zh: String, es: String) = if (language == "es") es else zh
    private fun day() = SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(Date())

    /**
     * Hands any permit held or pending in the lease back through `release`, and drops the pending
     * challenge action so a late reply cannot start an install.
     */
    internal fun releasePermit() {
        val permit = lease.release()
        if (permit != null) release(permit)
        challengeReply = null
    }

    // Runs on the main thread unless the updater has been closed.
    internal fun onMain(run: () -> Unit) { main.post { if (!closed) run() } }

    /**
     * Restores install state after a restart. If the saved session still exists, the UI stays
     * frozen and polling resumes. If it is gone, the outcome is worked out from versions, as in
     * `pendingPoll`. The periodic check is then queued.
     */
    fun start() {
        val session = prefs.getInt("session", -1)
        if (session >= 0 && activity.packageManager.packageInstaller.getSessionInfo(session) != null) {
            state = "installing"; safety.restoreInstalling(); freeze(true); main.postDelayed(pendingPoll, 2_000)
        } else if (session >= 0) {
            // With no stored target, `Long.MAX_VALUE` makes the result "failed"; with target 42
            // and this build at 42, it is "success".
            val result = if (BuildConfig.VERSION_CODE >= prefs.getLong("targetVersion", Long.MAX_VALUE)) "success" else "failed"
            prefs.edit().remove("session").putString("result", result).apply()
        }
        main.post(periodic)
    }

    fun cancelInstallLabel() = tr("取消更新", "Cancelar actualización")
    /**
     * Only acts while installing with a saved session. Abandon is tried first, and local state is
     * reset only when the session can no longer be found.
     */
    fun cancelInstallation() {
        val session = prefs.getInt("session", -1)
        if (state != "installing" || session < 0) return
        runCatching { activity.packageManager.packageInstaller.abandonSession(session) }
        // Freeze unless Android proves the system destroyed the session.
        if (activity.packageManager.packageInstaller.getSessionInfo(session) != null) {
            message(tr("更新还在安装，请稍等", "La instalación sigue. Espere")); return
        }
        prefs.edit().remove("session").remove("result").apply()
        releasePermit(); safety.unlock(); freeze(false)
        state = if (candidate == null) "unavailable" else "available"; renderRow?.invoke()
    }
    fun installMessage() = tr("正在更新，请在系统窗口确认", "Actualizando. Confirme en Android")
    fun close() {
        releasePermit(); closed = true; staging.close()
        main.removeCallbacksAndMessages(null); worker.shutdownNow(); dialog?.dismiss(); renderRow = null
    }
    /**
     * `blocksInput()` is read before the lease is told about the navigation, because that call may
     * clear it. If input was blocked while a session was stored, the install is cancelled.
     */
    fun navigation() { val expiredInput = lease.blocksInput(); safety.navigation()
        val permit = lease.navigation(); if (permit != null) release(permit); challengeReply = null
        if (expiredInput && prefs.getInt("session", -1) >= 0) cancelInstallation() }

    /**
     * Called with the POS status. Calls whose request id the lease rejects are ignored. Otherwise
     * language and busy state are updated, and a pending challenge action runs if this id
     * completes it. Failing that, a prompt deferred until idle is shown, or an available update is
     * offered again; `prompt` itself skips repeats while a dialog is showing.
     */
    fun guard(ready: Boolean, busy: Boolean, lang: String, requestId: String?) {
        if (!lease.accepts(requestId)) return
        // The safety check counts the POS as busy when it is not ready or reports work in
        // progress.
        language = lang; prefs.edit().putString("language", lang).apply(); safety.report(!ready || busy); renderRow?.invoke()
        val pending = challengeReply
        if (pending != null && requestId != null && lease.accept(requestId)) { challengeReply = null; pending(); return }
        if (waitForIdle && !safety.busy()) { waitForIdle = false; prompt(manualWhenIdle) } else if (state == "available") prompt(false)
    }
    /**
     * Scans are refused while an install holds the lock or while the lease blocks input.
     */
    fun blocksScans() = safety.installLocked || lease.blocksInput()
    fun printStarted() = safety.printStarted()
    /**
     * Finishing a print may be the moment the POS becomes idle, so a prompt deferred by
     * `waitForIdle` is retried here on the main thread.
     */
    fun printFinished() = onMain { safety.printFinished(); if (waitForIdle && !safety.busy()) { waitForIdle = false; prompt(manualWhenIdle) } }

    /**
     * Consumes a stored install result once. "blocked" only shows a message and returns before the
     * lock, freeze and permit are released. "failed" resets and shows an error, and any other
     * result resets and runs a silent check. Afterwards, a return from the permission settings
     * retries the install if permission is now granted.
     */
    fun resume() {
        prefs.getString("result", null)?.let { result ->
            prefs.edit().remove("result").apply()
            if (result == "blocked") { message(tr("这个新版本不能装，请联系我们", "No se puede instalar. Contáctenos")); return }
            releasePermit(); safety.unlock(); freeze(false); state = if (candidate == null) "unavailable" else "available"; renderRow?.invoke()
            if (result == "failed") message(tr("这个新版本不能装，请联系我们", "No se puede instalar. Contáctenos")) else check(false)
        }
        if (waitingPermission) { waitingPermission = false; if (canInstall()) beginInstall() }
    }

    /**
     * Builds the About section once, and stores in `renderRow` a closure over its views that every
     * state change calls to redraw the status text, colour and button labels.
     */
    fun addSettings(panel: LinearLayout) {
        panel.addView(TextView(activity).apply { text = tr("关于", "Acerca de"); textSize = 20f })
        val status = TextView(activity).apply { textSize = 14f }; panel.addView(status)
        val row = LinearLayout(activity)
        val primary = Button(activity); val notes = Button(activity); row.addView(primary); row.addView(notes); panel.addView(row)
        panel.addView(TextView(activity).apply { text = "https://pos.novatill.example"; textSize = 14f })
        renderRow = {
            status.text = "${when (state) {
                "checking" -> tr("● 正在检查…", "● Buscando…")
                "downloading" -> tr("● 正在下载 $progress%", "● Descargando $progress%")
                "installing" -> tr("● 请在系统窗口点更新", "● Confirme en Android")
                "available" -> tr("● 有新版本 ${candidate?.versionName ?: ""}", "● Nueva versión ${candidate?.versionName ?: ""}")
                "current" -> tr("● 正常", "● Al día")
                else -> tr("● 检查不了，联网后再试", "● Sin conexión. Reintente")
            }}\n${tr("版本 ${BuildConfig.VERSION_NAME}", "Versión ${BuildConfig.VERSION_NAME}")}"
            status.setTextColor(if (state == "current") Color.rgb(34, 128, 72) else Color.rgb(104, 112, 120))
            primary.text = tr(if (candidate != null) "更新" else "检查更新", if (candidate != null) "Actualizar" else "Buscar actualización")
            primary.isEnabled = state !in setOf("checking", "downloading", "installing")
            notes.text = tr("更新详情", "Novedades")
        }
        // With no candidate the button runs a manual check; with one it starts the download or
        // install.
        primary.setOnClickListener { if (candidate == null) check(true) else update() }
        notes.setOnClickListener { details() }
        renderRow?.invoke()
    }

    /**
     * Reads the release notes bundled in the assets. Any read or parse failure gives null, and
     * `visibleUpdateNotes` chooses what to show given the current candidate.
     */
    private fun notes(): Pair<String, UpdateNotes>? = runCatching {
        val json = JSONObject(activity.assets.open("update-notes.json").bufferedReader().use { it.readText() })
        visibleUpdateNotes(candidate, Pair(json.getString("versionName"),
            UpdateNotes.parse(jsonMap(json.getJSONObject("releaseNotes")))))
    }.getOrNull()
    private fun details() { val notes = notes()
        val version = notes?.first ?: BuildConfig.VERSION_NAME
        val body = notes?.second?.lines(language)?.joinToString("\n") ?: tr("暂时读不到更新说明", "Novedades no disponibles")
        showDialog(tr("$version 更新了什么", "Novedades de $version"), body) }

    /**
     * Ignored after close or while another phase is running. The worker fetches the manifest and
     * keeps it only if `UpdateVerification.isNewer` accepts it against the installed identity; the
     * outcome is applied on the main thread.
     */
    fun check(manual: Boolean) {
        if (closed || state in setOf("checking", "downloading", "installing")) return
        state = "checking"; renderRow?.invoke()
        worker.execute { val result = runCatching {
            requireHttps(BuildConfig.UPDATE_MANIFEST_URL)
            val http = connection(BuildConfig.UPDATE_MANIFEST_URL)
            val body = try {
                val bytes = http.inputStream.use { input ->
                    val output = java.io.ByteArrayOutputStream(); val buffer = ByteArray(4_096)
                    // Reads at most 65,537 bytes: each read is limited to what is left up to that
                    // size, so a 70,000-byte body stops at 65,537 and is rejected below, while a
                    // 65,536-byte body passes.
                    while (output.size() <= 65_536) {
                        val read = input.read(buffer, 0, minOf(buffer.size, 65_536 + 1 - output.size()))
                        if (read < 0) break
                        output.write(buffer, 0, read)
                    }
                    output.toByteArray()
                }
                if (bytes.size > 65_536)
                    throw UpdateRejected("manifest")
                bytes
            } finally { http.disconnect() }
            val manifest = UpdateManifest.parse(jsonMap(JSONObject(String(body, Charsets.UTF_8))))
            if (UpdateVerification.isNewer(manifest, installed)) manifest else null
        }; onMain { result.onSuccess { update ->
            if (candidate?.sha256 != update?.sha256) { downloaded?.delete(); downloaded = null }
            candidate = update; state = if (update == null) "current" else "available"
            renderRow?.invoke(); if (update != null) prompt(manual)
        }.onFailure { candidate = null; state = "unavailable"; renderRow?.invoke() } } }
    }

    /**
     * Shows the update dialog only if there is a candidate, no dialog is open and the state is
     * "available". Automatic prompts respect a "later" choice stored by version and day, while
     * manual ones ignore it. While the POS is busy, the prompt is deferred until `guard()` or
     * `printFinished()` sees it idle.
     */
    private fun prompt(manual: Boolean) {
        val update = candidate ?: return; if (dialog?.isShowing == true || state != "available") return
        val deferral = UpdateDeferral(prefs.getLong("laterVersion", -1), prefs.getString("laterDay", "") ?: "")
        if (!manual && deferral.suppress(update.versionCode, day())) return
        if (safety.busy()) { waitForIdle = true; manualWhenIdle = manual; return }
        showDialog(tr("有新版本 ${update.versionName} 可以更新", "Nueva versión ${update.versionName}"), update.notes.lines(language).joinToString("\n"),
            tr("更新", "Actualizar") to this::update, tr("稍后", "Más tarde") to { promptLater(update) }, onLater = { promptLater(update) })
    }
    /**
     * Records the version and today's date that `UpdateDeferral` later compares against.
     */
    private fun promptLater(update: UpdateManifest) = prefs.edit().putLong("laterVersion", update.versionCode)
        .putString("laterDay", day()).apply()

    /**
     * Refuses to start while busy and remembers a manual retry. A file that still exists from an
     * earlier download goes straight to install. Otherwise the APK is streamed to the cache and
     * archive-verified on the worker, then installed from the main thread.
     */
    private fun update() {
        if (state in setOf("downloading", "installing")) return
        if (safety.busy()) { waitForIdle = true; manualWhenIdle = true; message(tr("先完成这一单再更新", "Termine esta venta primero")); return }
        // Reuse an APK that was already downloaded.
        downloaded?.takeIf { it.exists() }?.let { beginInstall(); return }
        val update = candidate ?: return; state = "downloading"; progress = 0; renderRow?.invoke()
        showDialog(tr("更新", "Actualización"), tr("正在下载 0%", "Descargando 0%"))
        // The loop stops when the worker thread is interrupted by close().
        worker.execute { val file = File(activity.cacheDir, "novatill-update.apk"); val result = runCatching {
            val http = connection(update.url)
            var announced = -1
            try {
            val total = http.contentLengthLong
            // The size limit of 209,715,200 bytes is checked against the declared length first and
            // again against the bytes actually read, since the header may be missing (-1) or
            // wrong.
            if (total > 209_715_200L) throw UpdateRejected("size")
            var read = 0L
            http.inputStream.use { input ->
                file.outputStream().use { output -> val buffer = ByteArray(65_536)
                    while (true) {
                        // Checking the interrupt flag on each pass lets `worker.shutdownNow()` end
                        // a download between reads.
                        if (Thread.currentThread().isInterrupted) throw UpdateRejected("cancelled")
                        val count = input.read(buffer); if (count < 0) break
                        read += count; if (read > 209_715_200L) throw UpdateRejected("size")
                        output.write(buffer, 0, count)
                        // Example: 250,000 of 1,000,000 bytes gives 25. With no length the value
                        // stays at 0, and only changes are posted, so there are at most 101 posts
                        // for a known length.
                        val percent = if (total > 0) (read * 100 / total).toInt().coerceIn(0, 100) else 0
                        if (percent != announced) { announced = percent; onMain { progress = percent; renderRow?.invoke()
                            if (state == "downloading") dialog?.setMessage(tr("正在下载 $percent%", "Descargando $percent%")) } }
                    } }
            }
            } finally { http.disconnect() }
            // Throws if the archive does not match the manifest and installed identity; the file
            // is returned only after verification passes.
            UpdateVerification.archive(file, update, installed, archiveIdentity(file)); file
        }; onMain { result.onSuccess { downloaded = it; state = "available"; renderRow?.invoke(); beginInstall() }
            .onFailure { file.delete(); downloaded = null; state = "available"; renderRow?.invoke()
                message(tr("这个新版本不能装，请联系我们", "No se puede instalar. Contáctenos")) } } }
    }

    /**
     * Starts at most one install handshake: it returns if a lease is pending or held, or an
     * install is running. It sends a fresh challenge id out and keeps the install action until
     * `guard()` sees that id accepted.
     */
    private fun beginInstall() {
        if (lease.pending != null || lease.held != null || state == "installing") return; val file = downloaded ?: return
        val verified = candidate ?: return
        if (safety.busy()) { waitForIdle = true; manualWhenIdle = true; message(tr("先完成这一单再更新", "Termine esta venta primero")); return }
        // Runs once the POS accepts the challenge in guard().
        challengeReply = { if (safety.busy()) { releasePermit(); waitForIdle = true; manualWhenIdle = true
            message(tr("先完成这一单再更新", "Termine esta venta primero")) }
            else if (UpdateInstallFlow(safety, BeginInstallFlow(this, verified)).installVerified(file, verified) == "busy") {
            releasePermit(); waitForIdle = true; manualWhenIdle = true } }
        val challengeId = UUID.randomUUID().toString(); lease.begin(challengeId); challenge(challengeId)
        // If the challenge is not answered within 2,000 ms, the permit is released and the install
        // is deferred until idle; a newer challenge id will not match and is left alone.
        main.postDelayed({ if (challengeReply != null && lease.pending == challengeId) {
            releasePermit(); waitForIdle = true; manualWhenIdle = true; message(tr("先完成这一单再更新", "Termine esta venta primero")) } }, 2_000)
    }
    /**
     * Android O and later require the per-app permission to install packages; older versions need
     * no check.
     */
    internal fun canInstall() = Build.VERSION.SDK_INT < Build.VERSION_CODES.O || activity.packageManager.canRequestPackageInstalls()
    internal fun permissionGuide() { if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        showDialog(tr("允许安装更新", "Permitir actualizaciones"),
            tr("NOVATILL 需要这项权限来安装自己下载的新版本。请开启「允许来自此来源」，返回后继续。", "Permita que NOVATILL instale sus actualizaciones. Active «Permitir de esta fuente» y vuelva."),
            tr("去设置", "Abrir ajustes") to { waitingPermission = true
                // If the settings screen cannot be opened, the flag is cleared so `resume()` does
                // not retry, and the user is told where to allow it.
                runCatching { activity.startActivity(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${activity.packageName}"))) }
                    .onFailure { waitingPermission = false; message(tr("请在系统设置里允许安装更新", "Permita la instalación en ajustes")) } },
            tr("稍后", "Más tarde") to {}) }

    /**
     * Creates a full-install session for the manifest's package, copies the whole APK into it as
     * "base.apk", and syncs it before returning the session id. It rejects the install if staging
     * was already closed, and discards the session if the copy fails.
     */
    internal fun stage(file: File, next: UpdateManifest): Int {
        val installer = activity.packageManager.packageInstaller
        val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL).apply {
            setAppPackageName(next.packageName); setSize(file.length())
            // On Android S and later, user confirmation is required explicitly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_REQUIRED)
        }
        val id = installer.createSession(params); if (!staging.track(id)) throw UpdateRejected("closed")
        try { installer.openSession(id).use { session -> session.openWrite("base.apk", 0, file.length()).use { out ->
            file.inputStream().use { it.copyTo(out) }; session.fsync(out) } }; return id }
        catch (error: Exception) { staging.discard(id); throw error }
    }

    /**
     * Persists the session and target version synchronously before the session is committed, so a
     * process death still lets `start()` judge the outcome. A null candidate or failed write
     * throws into `onFailure`. On success, polling begins every 2,000 ms.
     */
    internal fun commit(id: Int) { runCatching {
            kotlin.check(prefs.edit().putInt("session", id).putLong("targetVersion", candidate!!.versionCode).commit())
            staging.handoff(id)
            val receiver = Intent(activity, UpdateInstallActivity::class.java)
                .setAction("${activity.packageName}.UPDATE_RESULT")
            // The PendingIntent is mutable on Android S and later so the installer can add its
            // status extras; the session id doubles as the request code.
            val requestFlags = PendingIntent.FLAG_UPDATE_CURRENT or
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0
            // Let the install result start the activity from the background.
            val pendingOptions = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM)
                android.app.ActivityOptions.makeBasic().apply {
                    setPendingIntentCreatorBackgroundActivityStartMode(
                        android.app.ActivityOptions.MODE_BACKGROUND_ACTIVITY_START_ALLOWED) }.toBundle() else null
            val callback = PendingIntent.getActivity(activity, id, receiver, requestFlags, pendingOptions)
            activity.packageManager.packageInstaller.openSession(id).use { it.commit(callback.intentSender) }
            main.postDelayed(pendingPoll, 2_000)
        }.onFailure {
            staging.handoff(id)
            runCatching { activity.packageManager.packageInstaller.abandonSession(id) }
            // If the abandon removed the session, everything is unlocked and the update is offered
            // again; if the session survives, it is kept and polled like a normal install.
            if (activity.packageManager.packageInstaller.getSessionInfo(id) == null) {
                prefs.edit().remove("session").apply(); releasePermit(); safety.unlock(); freeze(false)
                state = "available"; renderRow?.invoke()
            } else { prefs.edit().putInt("session", id).apply(); main.postDelayed(pendingPoll, 2_000) }
            message(tr("这个新版本不能装，请联系我们", "No se puede instalar. Contáctenos")) } }

    // Polls until Android no longer knows the install session, then records the outcome.
    private val pendingPoll = object : Runnable { override fun run() {
        if (closed || state != "installing") return
        val session = prefs.getInt("session", -1)
        if (session >= 0 && activity.packageManager.packageInstaller.getSessionInfo(session) == null) {
            // Success needs a stored target of at most VERSION_CODE. Without a stored target, the
            // outcome is failure.
            val success = BuildConfig.VERSION_CODE >= prefs.getLong("targetVersion", Long.MAX_VALUE)
            prefs.edit().remove("session").putString("result", if (success) "success" else "failed").apply()
            resume()
        } else main.postDelayed(this, 2_000) } }
    /**
     * Runs a silent check now and then every 21,600,000 ms (six hours) until `close()` clears the
     * handler.
     */
    private val periodic = object : Runnable { override fun run() { check(false); main.postDelayed(this, 6 * 60 * 60 * 1_000) } }

    /**
     * Describes the running app with a fixed product and channel, its version code and its signing
     * certificate digests, for comparison with manifests and downloaded archives.
     */
    private fun installedIdentity(): InstalledUpdateIdentity {
        val info = activity.packageManager.getPackageInfo(activity.packageName, signingFlags())
        return InstalledUpdateIdentity("android-till", activity.packageName,
            "production", code(info), certificates(info))
    }
    /**
     * Reads package name, version and signers from the downloaded APK, plus product and channel
     * from its manifest metadata (empty when a key is absent); it throws if the file cannot be
     * parsed or has no metadata.
     */
    internal fun archiveIdentity(file: File): ApkUpdateIdentity {
        val info = activity.packageManager.getPackageArchiveInfo(file.absolutePath, signingFlags() or PackageManager.GET_META_DATA)
            ?: throw UpdateRejected("package")
        val metadata = info.applicationInfo?.metaData ?: throw UpdateRejected("channel")
        return ApkUpdateIdentity(metadata.getString("dalbelor.update.product").orEmpty(), info.packageName,
            metadata.getString("dalbelor.update.channel").orEmpty(), code(info), info.versionName.orEmpty(), certificates(info))
    }
    private fun code(info: PackageInfo) = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.longVersionCode else @Suppress("DEPRECATION") info.versionCode.toLong()
    private fun signingFlags() = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) PackageManager.GET_SIGNING_CERTIFICATES else @Suppress("DEPRECATION") PackageManager.GET_SIGNATURES
    /**
     * Returns lowercase hex SHA-256 digests of each signer certificate, as a set so order and
     * duplicates do not matter; no signers gives an empty set.
     */
    private fun certificates(info: PackageInfo): Set<String> {
        @Suppress("DEPRECATION") val signers = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.signingInfo?.apkContentsSigners else info.signatures
        return (signers ?: emptyArray()).map { signature ->
            MessageDigest.getInstance("SHA-256").digest(signature.toByteArray()).joinToString("") { byte -> "%02x".format(byte) }
        }.toSet()
    }
    /**
     * Opens an HTTPS connection without following redirects, so a 3xx response counts as a non-200
     * failure. On any error the connection is closed before rethrowing; on success the caller owns
     * it and must disconnect.
     */
    private fun connection(address: String): HttpURLConnection {
        requireHttps(address); val http = URL(address).openConnection() as HttpURLConnection
        http.instanceFollowRedirects = false
        http.connectTimeout = 15_000; http.readTimeout = 30_000; http.setRequestProperty("Accept", "application/json, application/vnd.android.package-archive")
        try {
            if (http.responseCode != HttpURLConnection.HTTP_OK) throw UpdateRejected("network")
        } catch (error: Exception) { http.disconnect(); throw error }
        return http
    }

    internal fun message(body: String) = showDialog(tr("更新", "Actualización"), body)

    /**
     * Keeps a single dialog: any open one is dismissed first. The × button and a back-press cancel
     * both call `onLater`, so closing the update prompt counts as choosing later.
     */
    private fun showDialog(title: String, body: String,
        positive: Pair<String, () -> Unit>? = null, negative: Pair<String, () -> Unit>? = null, onLater: () -> Unit = {}) {
        dialog?.dismiss()
        val heading = LinearLayout(activity).apply { setPadding(24, 12, 12, 0) }
        heading.addView(TextView(activity).apply { text = title; textSize = 20f }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        heading.addView(Button(activity).apply { text = "×"; contentDescription = tr("关闭", "Cerrar")
            setOnClickListener { onLater(); dialog?.dismiss() } })
        val builder = AlertDialog.Builder(activity).setCustomTitle(heading).setMessage(body)
        positive?.let { builder.setPositiveButton(it.first) { _, _ -> it.second() } }
        negative?.let { builder.setNegativeButton(it.first) { _, _ -> it.second() } }
        dialog = builder.create().apply {
            setOnCancelListener { onLater() }
            show() }
    }

    companion object {
        // Converts org.json values into plain Kotlin maps and lists.
        private fun jsonValue(value: Any?): Any? = when {
            value == JSONObject.NULL -> null
            value is JSONObject -> jsonMap(value)
            value is JSONArray -> (0 until value.length()).map { jsonValue(value.opt(it)) }
            else -> value
        }

        private fun jsonMap(value: JSONObject): Map<String, Any?> =
            value.keys().asSequence().associateWith { jsonValue(value.opt(it)) }
    }

}
