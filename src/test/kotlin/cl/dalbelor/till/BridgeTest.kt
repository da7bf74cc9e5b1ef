/*
 * Runs the started till under Robolectric and sends it page messages through TillHost, the way the
 * page would, checking the JSON replies from the app's own bridge, printing, PIN and updater code.
 * A fresh host is started before each test. The helpers send from the till's origin in the main
 * frame unless told otherwise, unwrap the single reply's result or error code, and build print
 * requests carrying base64 bytes. The tests cover the handshake, device info, printer listing,
 * print queueing and failures, the PIN MAC limit, the update guard and malformed or foreign
 * messages.
 */
package cl.dalbelor.till

import android.content.Intent
import android.hardware.usb.UsbManager
import cl.dalbelor.till.host.PersonUsbManager
import cl.dalbelor.till.host.PrinterConnection
import cl.dalbelor.till.host.TillHost
import java.security.MessageDigest
import java.util.Base64
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The page's requests through the started till, answered by the app's own code. */
@RunWith(RobolectricTestRunner::class)
class BridgeTest {
  private lateinit var host: TillHost
  /**
   * The name the host's USB printer is listed under; print requests use it, and one test swaps it
   * out to get PRINTER_NOT_FOUND.
   */
  private val printer = "Receipt Printer 80 (04b8:0202)"

  @Before
  fun start() {
    host = TillHost.start()
  }

  /**
   * Waits up to 2 s for replies; an empty list means no reply was sent.
   */
  private fun send(json: String, origin: String = BuildConfig.DALBELOR_ORIGIN, mainFrame: Boolean = true) =
    host.post(json, origin, mainFrame, timeoutMs = 2_000).map(::JSONObject)

  /**
   * single() fails the test unless exactly one reply arrives.
   */
  private fun result(json: String) = send(json).single().getJSONObject("result")
  private fun code(json: String, mainFrame: Boolean = true) = send(json, mainFrame = mainFrame).single().getJSONObject("error").getString("code")
  private fun base64(bytes: ByteArray) = Base64.getEncoder().encodeToString(bytes)
  /**
   * The bytes are sent base64-encoded, so "one;" reaches the printer as those four bytes.
   */
  private fun print(id: String, text: String) = """{"id":"$id","op":"print","printer":"$printer","bytes":"${base64(text.toByteArray())}"}"""

  @Test
  fun helloNamesTheTillApp() {
    val hello = result("""{"id":"h","op":"hello"}""")
    assertEquals("dalbelor-android-till", hello.getString("app"))
    assertEquals("1.1.2", hello.getString("version"))
  }

  @Test
  fun deviceInfoDescribesTheDevice() {
    val info = result("""{"id":"d","op":"device.info","args":{}}""")
    assertEquals("android-till", info.getString("kind"))
    assertTrue(info.getJSONObject("screen").getInt("width") > 0)
  }

  @Test
  fun printersListsRecognisedUsbDevicesOnly() {
    // Only the host's printer is listed, and it is the default because it is alone.
    val only = result("""{"id":"p","op":"printers"}""").getJSONArray("printers").getJSONObject(0)
    assertEquals(printer, only.getString("name"))
    assertTrue(only.getBoolean("default"))
    // A vendor/product pair of device_filter counts without class 7; a keyboard does not.
    shadowOf(TillHost.usb()).addOrUpdateUsbDevice(PersonUsbManager.receiptPrinter("/dev/bus/usb/001/003", 1046, 20497, 255), false)
    shadowOf(TillHost.usb()).addOrUpdateUsbDevice(PersonUsbManager.receiptPrinter("/dev/bus/usb/001/004", 1, 2, 3), false)
    // The first added device is counted and the one with 1, 2, 3 is not, and the default flag is
    // false once there are two.
    val both = result("""{"id":"p","op":"printers"}""").getJSONArray("printers")
    assertEquals(2, both.length())
    assertEquals(false, both.getJSONObject(1).getBoolean("default"))
  }

  @Test
  fun printQueuesJobsInOrderAndRefusesUnknownPrintersAndBadBytes() {
    // Job 1 is posted without waiting; waiting for two replies to job 2 then covers both, and the
    // printer must have got them in order.
    host.page.post(BuildConfig.DALBELOR_ORIGIN, print("1", "one;"))
    val replies = host.post(print("2", "two;"), replies = 2).map(::JSONObject)
    assertEquals(listOf(true, true), replies.map { it.getBoolean("ok") })
    assertEquals("one;two;", String(PrinterConnection.take()))
    assertEquals("PRINTER_NOT_FOUND", code(print("3", "x").replace(printer, "Nobody")))
    // "@@@@" is not base64, so the request fails before any printer is looked up.
    assertEquals("BAD_REQUEST", code("""{"id":"4","op":"print","printer":"$printer","bytes":"@@@@"}"""))
  }

  @Test
  fun detachingThePrinterEndsAJobWaitingForPermission() {
    val device = TillHost.usb().deviceList.values.single()
    // Without the permission the job waits for it; the detach broadcast has to end the job with
    // PRINT_FAILED and nothing written.
    shadowOf(TillHost.usb()).revokePermission(device, host.activity.packageName)
    host.page.post(BuildConfig.DALBELOR_ORIGIN, print("1", "lost"))
    host.activity.sendBroadcast(Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device))
    assertEquals("PRINT_FAILED", JSONObject(host.settle().single()).getJSONObject("error").getString("code"))
    assertEquals(0, PrinterConnection.take().size)
  }

  @Test
  fun offlinePinMacIsStablePerHashAndRateLimited() {
    fun hash(pin: String) = base64(MessageDigest.getInstance("SHA-256").digest(pin.toByteArray()))
    fun mac(hash: String) = """{"id":"m","op":"offline.pin.mac","args":{"hash":"$hash"}}"""
    val first = result(mac(hash("1"))).getString("mac")
    assertEquals(first, result(mac(hash("1"))).getString("mac"))
    assertNotEquals(first, result(mac(hash("2"))).getString("mac"))
    // Dropping a character breaks the hash's form; this refused request does not count toward the
    // limit, since hashes 1, 1, 2, 4 and 5 all succeed.
    assertEquals("BAD_REQUEST", code(mac(hash("3").dropLast(1))))
    result(mac(hash("4")))
    result(mac(hash("5")))
    // Five MACs in the first minute after boot; the sixth is refused.
    assertEquals("FAILED", code(mac(hash("6"))))
  }

  @Test
  fun updateGuardReachesTheUpdater() {
    // The guard carries the page's language; the settings panel opened by Back must show the
    // updater's Spanish text.
    assertTrue(result("""{"id":"g","op":"update.guard","args":{"ready":true,"busy":false,"language":"es"}}""").getBoolean("ok"))
    host.pressBack()
    assertTrue("Acerca de" in host.screen())
  }

  @Test
  fun badMessagesGetTheirErrorCodesAndForeignOnesNoReply() {
    // Truncated JSON still gets an error reply, with a null id because none could be read.
    assertEquals(JSONObject.NULL, send("""{"id":"x","op":""").single().get("id"))
    assertEquals("UNSUPPORTED", code("""{"id":"x","op":"teleport","args":{}}"""))
    // A message this long is refused for its size alone.
    assertEquals("TOO_LARGE", code("{" + " ".repeat(2_804_400) + "}"))
    assertEquals("BAD_REQUEST", code("""{"id":"x","op":"print","printer":"$printer"}"""))
    // update.guard is accepted only from the main frame.
    assertEquals("BAD_REQUEST", code("""{"id":"x","op":"update.guard","args":{"ready":true,"busy":false,"language":"es"}}""", mainFrame = false))
    // A message from another origin gets no reply at all.
    assertTrue(send("""{"id":"x","op":"hello"}""", origin = "https://elsewhere.example").isEmpty())
  }
}
