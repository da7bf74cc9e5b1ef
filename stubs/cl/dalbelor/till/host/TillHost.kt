/*
 * The host that plays the device, the person and the page around the real TillActivity under
 * Robolectric: it sets the boot count, installs the keystore stand-in, attaches the stand-in receipt
 * printer, starts the activity, posts page messages through the renderer stand-in, taps "Allow" on
 * USB permission dialogs and waits (bounded) for the app's replies. The launcher and the tests use it.
 * The device's installed app is signed by the build's update signer (UpdateServer.signInstalledApp).
 */
package cl.dalbelor.till.host

import android.app.Activity
import android.content.Context
import android.hardware.usb.UsbManager
import android.os.Looper
import android.provider.Settings
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import cl.dalbelor.till.AppUpdater
import cl.dalbelor.till.BuildConfig
import cl.dalbelor.till.TillActivity
import org.chromium.support_lib_glue.RendererPage
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

class TillHost(val controller: ActivityController<out Activity>) {
  val activity: Activity get() = controller.get()
  val webView: WebView get() = views(activity.window.decorView).filterIsInstance<WebView>().first()
  val page: RendererPage get() = RendererPage.of(webView)
  val updater: AppUpdater get() = ReflectionHelpers.getField(activity, "updater")

  /** Posts text from origin and waits for up to [replies] replies; answers them. */
  fun post(text: String, origin: String = BuildConfig.DALBELOR_ORIGIN, mainFrame: Boolean = true, replies: Int = 1, timeoutMs: Long = 5_000): List<String> {
    page.post(origin, text, mainFrame)
    return settle(replies, timeoutMs)
  }

  /** Runs the main looper, answering USB permission dialogs, until [replies] replies are in or time is up. */
  fun settle(replies: Int = 1, timeoutMs: Long = 5_000): List<String> {
    val got = mutableListOf<String>()
    val end = System.currentTimeMillis() + timeoutMs
    do {
      PersonUsbManager.of(usb()).allowAll()
      shadowOf(Looper.getMainLooper()).idle()
      got += page.takeReplies()
      if (got.size >= replies) break
      Thread.sleep(10)
    } while (System.currentTimeMillis() < end)
    return got
  }

  /** Runs the main looper until [done] holds or time is up; answers whether it holds. */
  fun await(timeoutMs: Long = 10_000, done: () -> Boolean): Boolean {
    val end = System.currentTimeMillis() + timeoutMs
    while (!done()) {
      if (System.currentTimeMillis() > end) return false
      settle(replies = 0, timeoutMs = 0)
      Thread.sleep(10)
    }
    return true
  }

  /** The person presses Back: its down and its up. */
  fun pressBack() = listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP).forEach {
    activity.dispatchKeyEvent(KeyEvent(it, KeyEvent.KEYCODE_BACK))
  }

  /** The texts of the visible TextViews (buttons and switches too) and of any dialog shown. */
  fun screen(): List<String> {
    val dialog = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView
    return (views(activity.window.decorView) + (dialog?.let(::views) ?: emptyList()))
      .filterIsInstance<TextView>().filter { it.isShown && it.text.isNotEmpty() }.map { it.text.toString() }
  }

  companion object {
    fun usb(): UsbManager = RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE) as UsbManager

    /** The device as a till has it: a boot count, the keystore and one receipt printer attached. */
    fun device() {
      val app = RuntimeEnvironment.getApplication()
      Settings.Global.putInt(app.contentResolver, Settings.Global.BOOT_COUNT, 1)
      AndroidKeyStoreStandIn.install()
      shadowOf(usb()).addOrUpdateUsbDevice(PersonUsbManager.receiptPrinter(), false)
      UpdateServer.signInstalledApp()
    }

    fun start(): TillHost {
      device()
      val host = TillHost(Robolectric.buildActivity(TillActivity::class.java).setup())
      host.settle(replies = 0, timeoutMs = 0)
      return host
    }

    fun views(view: View): List<View> =
      listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { views(view.getChildAt(it)) } else emptyList()
  }
}
