package cl.dalbelor.till

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Bundle

/**
 * Receives the installer's status for the stored session: asks the user to confirm, or stores
 * the result for AppUpdater.resume().
 */
class UpdateInstallActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val prefs = getSharedPreferences("app-updates", MODE_PRIVATE)
        // Statuses of any other session (cancelled or already settled) are ignored.
        val session = intent.getIntExtra(PackageInstaller.EXTRA_SESSION_ID, -1)
        if (session < 0 || session != prefs.getInt("session", -1)) { finish(); return }
        when (val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)) {
            PackageInstaller.STATUS_PENDING_USER_ACTION -> @Suppress("DEPRECATION") intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
                ?.let { confirm -> runCatching { startActivity(confirm) } }
            else -> prefs.edit().remove("session").putString("result", when (status) {
                PackageInstaller.STATUS_SUCCESS -> "success"
                PackageInstaller.STATUS_FAILURE_BLOCKED -> "blocked"
                else -> "failed"
            }).apply()
        }
        finish()
    }
}
