/*
 * Drives a NativeBridge installed on a second WebView inside a started TillActivity, wired to a
 * ScannerInputService, a BluetoothPrinterService and a reload callback. Each test posts JSON
 * messages from the build's origin through the renderer page and compares the replies collected.
 * Scanner keys go straight to the service, and Robolectric shadows play the WebView and Bluetooth.
 * The last test posts to the activity's own page instead.
 */
package cl.dalbelor.till

import android.Manifest.permission.BLUETOOTH_CONNECT
import android.bluetooth.BluetoothClass
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.os.Looper
import android.view.KeyEvent
import android.view.ViewGroup.LayoutParams
import android.webkit.WebView
import cl.dalbelor.till.host.TillHost
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import org.chromium.support_lib_glue.RendererPage
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The bridge wired as TillActivity's scanner branch wires it, on a second WebView. */
@RunWith(RobolectricTestRunner::class)
class ScannerBuildTest {
  private val host = TillHost.start()
  private val till = host.activity as TillActivity
  /**
   * The service's lambda reads this on each use, so flipping it between steps changes the blocked
   * state that scanner.status reports without rebuilding the service.
   */
  private var blocked = false
  private val scanner = ScannerInputService { blocked }
  private val web = WebView(till).also { till.addContentView(it, LayoutParams(1, 1)) }
  private val page = RendererPage.of(web)

  init {
    // requestBluetooth is private, so it is reached by reflection. The bridge's permission
    // requests run it with a callback that a later onRequestPermissionsResult completes.
    val ask = TillActivity::class.java.getDeclaredMethod("requestBluetooth", Function0::class.java).apply { isAccessible = true }
    NativeBridge.install(till, web, OriginPolicy(BuildConfig.DALBELOR_ORIGIN), null, BluetoothPrinterService(till), scanner,
      { done -> ask.invoke(till, done) }, reload = { clear -> if (clear) clearHttpCache(web); web.reload() })
  }

  private fun msg(id: String, op: String, more: String = "\"args\":{}") = """{"id":"$id","op":"$op",$more}"""

  private fun post(id: String, op: String, more: String = "\"args\":{}"): List<String> {
    page.post(BuildConfig.DALBELOR_ORIGIN, msg(id, op, more))
    return replies()
  }

  private fun replies(): List<String> {
    // Runs up to 300 rounds of idling the main looper and sleeping 10 ms. It returns the first
    // non-empty batch, or an empty list when nothing arrived, which means a reply is still
    // pending.
    repeat(300) { shadowOf(Looper.getMainLooper()).idle(); if (page.replies.isNotEmpty()) return page.takeReplies(); Thread.sleep(10) }
    return emptyList()
  }

  private fun ok(id: String, result: String = """{"ok":true}""") = listOf("""{"id":"$id","ok":true,"result":$result}""")

  /**
   * Digits map to KEYCODE_0 plus their value, so "0123" sends KEYCODE_0 to KEYCODE_3, each as a
   * down then an up, and a final Enter ends the code. Only digits map this way.
   */
  private fun type(code: String) = "$code\n".forEach { c ->
    val key = if (c == '\n') KeyEvent.KEYCODE_ENTER else KeyEvent.KEYCODE_0 + (c - '0')
    scanner.onKey(KeyEvent(KeyEvent.ACTION_DOWN, key)); scanner.onKey(KeyEvent(KeyEvent.ACTION_UP, key))
  }

  @Test fun scansReachSubscribersOnly() {
    val scan = "\"event\":\"scan\""
    assertEquals(ok("a"), post("a", "subscribe", scan))
    type("0123")
    assertEquals(listOf("""{"event":"scan","data":{"code":"0123"}}"""), page.takeReplies())
    blocked = true
    type("9")
    // post returns the first batch of replies, so a forwarded "9" scan would arrive with the
    // status reply and fail this equality.
    assertEquals(ok("b", """{"subscribed":true,"blocked":true}"""), post("b", "scanner.status"))
    blocked = false
    assertEquals(ok("c"), post("c", "unsubscribe", scan))
    type("5")
    assertEquals(ok("d", """{"subscribed":false,"blocked":false}"""), post("d", "scanner.status"))
  }

  @Test fun reloadAndCacheClearReplyThenReload() {
    val shadow = shadowOf(web)
    assertEquals(ok("r"), post("r", "shell.reload"))
    assertEquals(1 to false, shadow.reloadInvocations to shadow.wasClearCacheCalled())
    assertEquals(ok("c"), post("c", "cache.clear"))
    assertEquals(2 to true, shadow.reloadInvocations to shadow.wasClearCacheCalled())
  }

  @Test fun bluetoothPrintersAfterPermission() {
    val app = RuntimeEnvironment.getApplication()
    val adapter = app.getSystemService(BluetoothManager::class.java).adapter
    shadowOf(adapter).setEnabled(true)
    val printer = adapter.getRemoteDevice("00:11:22:33:44:55")
    shadowOf(printer).run {
      setName("Kitchen"); setBluetoothClass(BluetoothClass(0x0680)); setBondState(BluetoothDevice.BOND_BONDED)
      // Until BLUETOOTH_CONNECT is granted, the shadowed device throws SecurityException, so the
      // first printers request waits on the permission prompt and gets no reply.
      setShouldThrowSecurityExceptions(true)
    }
    shadowOf(adapter).setBondedDevices(setOf(printer))
    assertEquals(emptyList<String>(), post("p", "printers"))
    // A denied result (-1) completes that pending request with an empty printer list.
    till.onRequestPermissionsResult(1, arrayOf(BLUETOOTH_CONNECT), intArrayOf(-1))
    assertEquals(ok("p", """{"printers":[]}"""), replies())
    shadowOf(app).grantPermissions(BLUETOOTH_CONNECT)
    assertEquals(ok("q", """{"printers":[{"name":"Kitchen","default":true}]}"""), post("q", "printers"))
    assertEquals(listOf("""{"id":"n","ok":false,"error":{"code":"PRINTER_NOT_FOUND"}}"""),
      post("n", "print", "\"printer\":\"Nope\",\"bytes\":\"AQID\""))
    val sink = shadowOf(printer.createRfcommSocketToServiceRecord(UUID.randomUUID())).outputStreamSink
    // readNBytes blocks until three bytes arrive, so it runs on its own thread, starts before the
    // print and is awaited for at most five seconds.
    val read = Executors.newSingleThreadExecutor().submit<List<Byte>> { sink.readNBytes(3).toList() }
    assertEquals(ok("k"), post("k", "print", "\"printer\":\"Kitchen\",\"bytes\":\"AQID\""))
    assertEquals(listOf<Byte>(1, 2, 3), read.get(5, TimeUnit.SECONDS))
  }

  @Test fun tillBuildRefusesScannerOps() {
    for (text in listOf(msg("1", "subscribe", "\"event\":\"scan\""), msg("1", "scanner.status"), msg("1", "shell.reload")))
      assertEquals(listOf("""{"id":"1","ok":false,"error":{"code":"UNSUPPORTED"}}"""), host.post(text))
  }
}
