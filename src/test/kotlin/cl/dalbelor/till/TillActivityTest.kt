/*
 * Checks what a started TillActivity does on its own: the origin it loads and keeps navigation on,
 * the settings panel that Back toggles, and the auto-start switch that disables the TillHome
 * launcher alias. It also checks the freeze shown while a stored package-install session is
 * pending. Each test starts a fresh host through TillHost.start().
 */
package cl.dalbelor.till

import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.net.Uri
import android.webkit.WebResourceRequest
import android.widget.Button
import android.widget.Switch
import cl.dalbelor.till.host.TillHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TillActivityTest {
  private val app get() = RuntimeEnvironment.getApplication()
  /**
   * Gives the enabled state of the TillHome component, which the auto-start switch controls and
   * which a later start must leave as it is.
   */
  private fun home() = app.packageManager.getComponentEnabledSetting(ComponentName(app, "cl.dalbelor.till.TillHome"))

  @Test
  fun startLoadsTheOriginWithTheBridgeAndKeepsNavigationThere() {
    val host = TillHost.start()
    assertEquals(BuildConfig.DALBELOR_ORIGIN, host.webView.url)
    assertTrue(host.page.scripts.single().contains("version: \"1.1.2\""))
    // True when the client does not override the request, so the WebView loads the URL itself: a
    // path on the origin stays inside, another host does not.
    fun opens(url: String) = !shadowOf(host.webView).webViewClient.shouldOverrideUrlLoading(host.webView, object : WebResourceRequest {
      override fun getUrl() = Uri.parse(url)
      override fun isForMainFrame() = true
      override fun isRedirect() = false
      override fun hasGesture() = true
      override fun getMethod() = "GET"
      override fun getRequestHeaders() = emptyMap<String, String>()
    })
    assertTrue(opens("${BuildConfig.DALBELOR_ORIGIN}/sale/1"))
    assertFalse(opens("https://elsewhere.example/"))
    assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, home())
  }

  @Test
  fun backOpensAndClosesTheSettingsPanel() {
    val host = TillHost.start()
    host.pressBack()
    val screen = host.screen()
    assertTrue(screen.any { "版本 1.1.2" in it })
    assertTrue("开机自动打开" in screen)
    // The attached USB receipt printer is listed by name and vendor:product ids.
    assertTrue(screen.any { it.startsWith("Receipt Printer 80 (04b8:0202)") && it.endsWith("打印机：是") })
    host.pressBack()
    assertFalse("开机自动打开" in host.screen())
  }

  @Test
  fun turningAutoStartOffDisablesTheHomeAliasForGood() {
    val host = TillHost.start()
    host.pressBack()
    TillHost.views(host.activity.window.decorView).filterIsInstance<Switch>().single().isChecked = false
    assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, home())
    // A second start repeats device setup and builds the activity again, yet the alias stays
    // disabled.
    TillHost.start()
    assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, home())
  }

  @Test
  fun anInstallInProgressFreezesTheTillUntilCancelled() {
    val installer = app.packageManager.packageInstaller
    val session = installer.createSession(PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL))
    // The start reads a session id stored under "session" in the "app-updates" preferences as an
    // install in progress.
    app.getSharedPreferences("app-updates", Context.MODE_PRIVATE).edit().putInt("session", session).commit()
    val host = TillHost.start()
    val cancel = TillHost.views(host.activity.window.decorView).filterIsInstance<Button>().single { it.text == "取消更新" }
    assertTrue("正在更新，请在系统窗口确认" in host.screen())
    cancel.performClick()
    // Cancelling abandons the session, so the installer no longer has it.
    assertEquals(null, installer.getSessionInfo(session))
    assertFalse("正在更新，请在系统窗口确认" in host.screen())
  }
}
