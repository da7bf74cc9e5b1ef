/*
 * Hosts the till page in a full-screen WebView and connects it to the printers, the scanner and
 * the updater. onCreate builds the WebView with an origin check on link loads, creates the
 * updater, creates either the Bluetooth printer and scanner services or the USB printer service
 * depending on the build, hands them all to NativeBridge, then starts the updater and loads the
 * origin. The updater reaches back through dispatch, which raises events in the page, and freeze,
 * which covers the till with an overlay. Key events pass through dispatchKeyEvent: Back toggles
 * the settings panel and other keys go to the scanner first. Callers waiting for the Bluetooth
 * permission are queued until one permission result releases them all.
 */
package cl.dalbelor.till

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Switch
import android.widget.TextView
import org.json.JSONObject

/**
 * The till: a full-screen WebView on the till's origin, joined to the native bridge, the printers
 * and the updater. Back opens and closes the settings panel.
 */
class TillActivity : Activity() {
  /**
   * Holds the WebView, the install overlay and the settings panel; the overlay and panel are added
   * above the WebView and removed again by view reference.
   */
  private lateinit var root: FrameLayout
  private lateinit var webView: WebView
  private lateinit var updater: AppUpdater
  private var usb: UsbPrinterService? = null
  private var bluetooth: BluetoothPrinterService? = null
  private var scanner: ScannerInputService? = null
  private var settings: View? = null
  private var overlay: View? = null
  /**
   * Callbacks from requestBluetooth still waiting for the permission result; guarded only by being
   * used on the main thread.
   */
  private val bluetoothWaiters = mutableListOf<() -> Unit>()

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // HOME brings the till back after a reboot.
    if (TillPreferences.autoStart(this)) TillPreferences.enableHome(this, true)
    val policy = OriginPolicy(BuildConfig.DALBELOR_ORIGIN, BuildConfig.ALLOW_LOCAL_ORIGIN)
    webView = WebView(this).apply {
      settings.javaScriptEnabled = true
      settings.domStorageEnabled = true
      webViewClient = object : WebViewClient() {
        // Returning true cancels the load, so a link outside the policy's origin is dropped
        // instead of leaving the till.
        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest) =
          !policy.allows(request.url.toString())

        // Refers to the lateinit updater, so no page may start loading before it is assigned
        // below.
        override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) = updater.navigation()
      }
    }
    root = FrameLayout(this).apply { addView(webView, MATCH_PARENT, MATCH_PARENT) }
    setContentView(root)
    // Must run before webView.loadUrl, because onPageStarted already calls the updater.
    updater = AppUpdater(this, { dispatch("challenge", it) }, { dispatch("release", it) }, ::freeze)
    // Exactly one printer service is created; the others stay null and NativeBridge gets the nulls
    // as they are.
    if (BuildConfig.SCANNER) {
      bluetooth = BluetoothPrinterService(this)
      // The scanner asks the updater on every scan, so scans stop as soon as the updater blocks
      // them.
      scanner = ScannerInputService(updater::blocksScans)
    } else {
      usb = UsbPrinterService(this).also { it.requestPrinterPermissions() }
    }
    // The reload callback clears the HTTP cache first only when the page asks for it.
    NativeBridge.install(
      this, webView, policy, usb, bluetooth, scanner, ::requestBluetooth,
      updateGuard = updater::guard, startPrint = updater::printStarted, finishPrint = updater::printFinished,
      reload = { clear -> if (clear) clearHttpCache(webView); webView.reload() }
    )
    updater.start()
    webView.loadUrl(policy.origin)
  }

  override fun onResume() {
    super.onResume()
    updater.resume()
  }

  override fun onDestroy() {
    // The services are closed before the WebView is destroyed; closing the Bluetooth service makes
    // its queued jobs reply PRINT_FAILED.
    updater.close()
    usb?.close()
    bluetooth?.close()
    webView.destroy()
    super.onDestroy()
  }

  override fun dispatchKeyEvent(event: KeyEvent): Boolean {
    // Back is consumed on both down and up but toggles only on up, so one press toggles once.
    if (event.keyCode == KeyEvent.KEYCODE_BACK) {
      if (event.action == KeyEvent.ACTION_UP) toggleSettings()
      return true
    }
    // On USB builds scanner is null, so null == true is false and the key goes to the normal
    // dispatch.
    return scanner?.onKey(event) == true || super.dispatchKeyEvent(event)
  }

  /**
   * requestCode is not checked; 1 is the only code this activity requests with.
   */
  override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
    // Denied or granted, the waiters go on: without the permission the printer list is empty.
    val waiters = bluetoothWaiters.toList()
    // The list is copied and cleared before the waiters run, so a waiter that asks again starts a
    // new request.
    bluetoothWaiters.clear()
    waiters.forEach { it() }
  }

  private fun requestBluetooth(done: () -> Unit) {
    // Below Android 12 BLUETOOTH_CONNECT is not a runtime permission, so done runs at once on the
    // caller's thread.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
      checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED
    ) return done()
    bluetoothWaiters += done
    // Only the first waiter starts a request; a second call before the result joins it, and both
    // run when the one result arrives.
    if (bluetoothWaiters.size == 1) requestPermissions(arrayOf(Manifest.permission.BLUETOOTH_CONNECT), 1)
  }

  /** The page receives a "dalbelor-update" event whose detail is {type, requestId}. */
  private fun dispatch(type: String, requestId: String) {
    val detail = JSONObject(mapOf("type" to type, "requestId" to requestId))
    // JSONObject.toString escapes requestId, and the JSON text is used as a JavaScript object
    // literal.
    webView.evaluateJavascript("window.dispatchEvent(new CustomEvent('dalbelor-update', {detail: $detail}))", null)
  }

  private fun freeze(frozen: Boolean) {
    // The old overlay is always removed first, so freeze(true) twice leaves one overlay and
    // freeze(false) only removes.
    overlay?.let(root::removeView)
    overlay = null
    if (!frozen) return
    overlay = LinearLayout(this).apply {
      orientation = LinearLayout.VERTICAL
      gravity = Gravity.CENTER
      setBackgroundColor(Color.argb(230, 20, 24, 28))
      // A clickable overlay swallows every touch meant for the till below it.
      isClickable = true
      addView(TextView(context).apply { text = updater.installMessage(); textSize = 22f; setTextColor(Color.WHITE) })
      // The button only asks the updater to cancel; the overlay stays until the updater calls
      // freeze(false).
      addView(Button(context).apply { text = updater.cancelInstallLabel(); setOnClickListener { updater.cancelInstallation() } })
    }.also { root.addView(it, MATCH_PARENT, MATCH_PARENT) }
  }

  private fun toggleSettings() {
    // A second Back closes the open panel instead of building another.
    settings?.let {
      root.removeView(it)
      settings = null
      return
    }
    // The panel is rebuilt on each opening, so the switch and the USB device lines show the
    // current state.
    val panel = LinearLayout(this).apply {
      orientation = LinearLayout.VERTICAL
      setPadding(32, 32, 32, 32)
    }
    // The updater's own rows come first, above the auto-start switch.
    updater.addSettings(panel)
    panel.addView(Switch(this).apply {
      text = updater.tr("开机自动打开", "Abrir al encender")
      isChecked = TillPreferences.autoStart(this@TillActivity)
      // The choice is stored as soon as the switch changes; there is no save step.
      setOnCheckedChangeListener { _, on -> TillPreferences.setAutoStart(this@TillActivity, on) }
    })
    // The USB device list appears only on builds with the USB printer service.
    usb?.let { service ->
      panel.addView(TextView(this).apply { text = updater.tr("USB 设备", "Dispositivos USB"); textSize = 20f })
      service.deviceSummaries().forEach { line -> panel.addView(TextView(this).apply { text = line }) }
    }
    // The white full-size ScrollView covers the WebView and lets a long panel scroll.
    settings = ScrollView(this).apply { setBackgroundColor(Color.WHITE); addView(panel) }
      .also { root.addView(it, MATCH_PARENT, MATCH_PARENT) }
  }
}
