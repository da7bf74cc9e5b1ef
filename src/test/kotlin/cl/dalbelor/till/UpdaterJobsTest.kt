/*
 * Runs the updater end to end through a real TillActivity against the local UpdateServer. Each
 * test publishes a manifest and APK, starts the till and waits for the start's check to settle. It
 * then drives update.guard messages, the update dialog's buttons and the settings panel, reading
 * results from the screen texts. The install test also feeds installer results back through
 * UpdateInstallActivity.
 */
package cl.dalbelor.till

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageInstaller
import android.widget.Button
import cl.dalbelor.till.host.TillHost
import cl.dalbelor.till.host.UpdateServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The updater's jobs through TillActivity, against the stand-in server and the build-made 1.1.3 APK. */
@RunWith(RobolectricTestRunner::class)
class UpdaterJobsTest {
  private val app get() = RuntimeEnvironment.getApplication()
  private val prompt = "有新版本 1.1.3 可以更新"
  private val refused = "这个新版本不能装，请联系我们"

  @Before fun serve() = UpdateServer.start()
  @After fun stop() = UpdateServer.stop()

  /**
   * Publishes versionName 1.1.3 only for code 7, otherwise 1.1.2. The digest is computed from the
   * given bytes unless sha overrides it, and the call returns once the updater's state leaves
   * "checking".
   */
  private fun till(code: Long = 7, apk: ByteArray = UpdateServer.apk.readBytes(), sha: String = UpdateServer.sha256(apk)): TillHost {
    UpdateServer.publish(code, if (code == 7L) "1.1.3" else "1.1.2", apk, sha)
    return TillHost.start().also { host -> assertTrue(host.await { host.updater.state != "checking" }) }
  }
  /**
   * Reports the page as ready, busy or idle in zh, and answers a challenge when requestId is
   * given.
   */
  private fun guard(host: TillHost, busy: Boolean = false, requestId: String? = null) = host.post(
    """{"id":"g","op":"update.guard","args":{"ready":true,"busy":$busy,"language":"zh"${requestId?.let { ",\"requestId\":\"$it\"" } ?: ""}}}""")
  private fun shows(host: TillHost, text: String) = host.await(timeoutMs = 15_000) { host.screen().any { it.startsWith(text) } }
  /**
   * Clicks a button of the latest dialog, then runs the looper once.
   */
  private fun tap(host: TillHost, which: Int) {
    (ShadowDialog.getLatestDialog() as AlertDialog).getButton(which).performClick(); host.settle(0, 0)
  }
  private fun click(host: TillHost, button: String) =
    TillHost.views(host.activity.window.decorView).filterIsInstance<Button>().first { it.text == button }.performClick()

  @Test fun checkSaysCurrentThenFindsTheUpdate() {
    val host = till(code = 6)
    host.pressBack()
    assertTrue(host.screen().any { it.startsWith("● 正常") })
    UpdateServer.publish()
    click(host, "检查更新")
    assertTrue(shows(host, "● 有新版本 1.1.3"))
  }

  @Test fun promptWaitsForIdleAndLaterHidesItForTheDay() {
    val host = till()
    guard(host, busy = true)
    assertFalse(host.screen().contains(prompt))
    guard(host)
    assertTrue(shows(host, prompt))
    // The negative button defers this version, so the next idle guard shows no prompt until a
    // forced check.
    tap(host, DialogInterface.BUTTON_NEGATIVE)
    guard(host)
    assertFalse(host.screen().contains(prompt))
    host.updater.check(true)
    assertTrue(shows(host, prompt))
  }

  @Test fun wrongHashOrTamperedApkCannotInstall() {
    val host = till(sha = "0".repeat(64))
    guard(host)
    assertTrue(shows(host, prompt))
    tap(host, DialogInterface.BUTTON_POSITIVE)
    assertTrue(shows(host, refused))
    val apk = UpdateServer.apk.readBytes()
    // ISO_8859_1 maps each byte to one char, so the string index equals the byte offset. The byte
    // 30 past that entry name is bumped by one.
    val at = String(apk, Charsets.ISO_8859_1).indexOf("assets/update-notes.json") + 30
    apk[at] = (apk[at] + 1).toByte()
    UpdateServer.publish(apkBytes = apk)
    // Closes the refusal dialog before checking again.
    ShadowDialog.getLatestDialog().cancel()
    host.updater.check(true)
    assertTrue(shows(host, prompt))
    tap(host, DialogInterface.BUTTON_POSITIVE)
    assertTrue(shows(host, refused))
  }

  @Test fun updateInstallsOnceThePageAnswers() {
    val host = till()
    shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
    guard(host)
    val challenge = Regex("\"type\":\"challenge\",\"requestId\":\"([^\"]+)")
    var last: String? = null
    // Two rounds, a successful install result and then a failed one, after which the refusal
    // message shows.
    for (status in listOf(PackageInstaller.STATUS_SUCCESS, PackageInstaller.STATUS_FAILURE)) {
      assertTrue(shows(host, prompt))
      tap(host, DialogInterface.BUTTON_POSITIVE)
      val id = { challenge.find(shadowOf(host.webView).lastEvaluatedJavascript.orEmpty())?.groupValues?.get(1) }
      // Waits for a challenge id in the last evaluated script that differs from the previous
      // round's, so a stale id is not answered.
      assertTrue(host.await(timeoutMs = 15_000) { id().let { it != null && it != last } })
      last = id()
      guard(host, requestId = last)
      assertTrue(host.screen().contains(host.updater.installMessage()))
      // Printing is refused while the install is under way.
      assertTrue("PRINT_FAILED" in host.post("""{"id":"p","op":"print","printer":"Receipt Printer 80 (04b8:0202)","bytes":"eA=="}""").single())
      var sent: Intent? = null
      assertTrue(host.await { shadowOf(app).nextStartedActivity?.also { sent = it } != null })
      host.controller.pause()
      // The captured intent is replayed into UpdateInstallActivity with the chosen status and the
      // newest session id while the till is paused.
      Robolectric.buildActivity(UpdateInstallActivity::class.java, Intent(sent).putExtra(PackageInstaller.EXTRA_STATUS, status)
        .putExtra(PackageInstaller.EXTRA_SESSION_ID, app.packageManager.packageInstaller.allSessions.last().sessionId)).setup()
      host.controller.resume(); host.settle(0, 0)
      assertFalse(host.screen().contains(host.updater.installMessage()))
    }
    assertTrue(shows(host, refused))
  }

  @Test fun notesShowTheBundledReleaseNotes() {
    val host = till(code = 6)
    host.pressBack(); click(host, "更新详情")
    assertEquals(listOf("1.1.2 更新了什么", "×", "USB 打印机连接更稳定\n蓝牙打印更可靠\n修复了一些小问题"), host.screen().takeLast(3))
  }
}
