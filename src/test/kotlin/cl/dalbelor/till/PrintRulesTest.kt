/*
 * Tests the rules behind printing, PIN MACs and origins as plain JVM code, with controlled clocks
 * and writers instead of devices. PrintJobState must accept writes only after start and finish
 * exactly once even under concurrent calls. writePrintBytes must resume after partial writes and
 * stop on a deadline, a refusal, a zero-byte write or empty input. UsbPermissionQueue must ask for
 * one device at a time and answer every waiter. PinMacPolicy, PrintProtocol.decode and
 * OriginPolicy are checked against limits, malformed base64 and lookalike URLs. The code helper
 * turns a PrintFailure into its ErrorCode.
 */
package cl.dalbelor.till

import java.util.Base64
import java.util.concurrent.Executors
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules the bridge and the USB printing rest on, without Android. */
class PrintRulesTest {
  /**
   * Returns null when the block finishes, so a missing failure shows up as a null mismatch; other
   * exceptions still fail the test.
   */
  private fun code(block: () -> Unit): ErrorCode? = try { block(); null } catch (e: PrintFailure) { e.code }

  @Test
  fun printJobStateWritesOnlyWhileStartedAndFinishesOnce() {
    // A clock the test moves by hand through now.
    var now = 1_000L
    val state = PrintJobState { now }
    assertFalse(state.beginWrite())
    assertTrue(state.start())
    assertTrue(state.beginWrite())
    val pool = Executors.newFixedThreadPool(4)
    // Eight finish calls race on four threads; exactly one may return an outcome, and with lost =
    // true and no error it is PRINT_FAILED.
    val outcomes = (1..8).map { pool.submit<PrintJobState.Outcome?> { state.finish(null, lost = true) } }.map { it.get() }
    pool.shutdown()
    assertEquals(ErrorCode.PRINT_FAILED, outcomes.filterNotNull().single().error)
    assertFalse(state.beginWrite())
    // A given error wins over lost, and a job finished without loss or error has no error.
    assertNull(PrintJobState { now }.finish(null, lost = false)!!.error)
    assertEquals(ErrorCode.TOO_LARGE, PrintJobState { now }.finish(ErrorCode.TOO_LARGE, lost = true)!!.error)
    val late = PrintJobState { now }
    // A full deadline after the state was made, start is refused.
    now += PRINT_DEADLINE_MS
    assertFalse(late.start())
  }

  @Test
  fun writePrintBytesAdvancesByPartialWritesAndStopsAtTheDeadlineOrRefusal() {
    // Ten bytes past one chunk force a second chunk; the writer writes half of each request
    // rounded up, so 10 bytes go 5, 3, 1, 1 and every offset must advance.
    val bytes = ByteArray(USB_CHUNK_BYTES + 10) { it.toByte() }
    val written = java.io.ByteArrayOutputStream()
    val timeouts = mutableListOf<Int>()
    writePrintBytes(bytes, { buffer, offset, length, timeout ->
      val half = (length + 1) / 2
      timeouts += timeout; written.write(buffer, offset, half); half
    }, { 4_000L })
    assertArrayEquals(bytes, written.toByteArray())
    // Each write gets at most the 4,000 ms that remain as its timeout.
    assertEquals(4_000, timeouts.max())
    var remaining = 20_000L
    // The remaining time drops to 0 after the first write, so the job stops unfinished.
    assertEquals(ErrorCode.PRINT_FAILED, code { writePrintBytes(bytes, { _, _, length, _ -> remaining = 0; length }, { remaining }) })
    assertEquals(ErrorCode.PRINT_FAILED, code { writePrintBytes(bytes, { _, _, length, _ -> length }, beforeWrite = { false }) })
    // A writer that makes no progress fails the job instead of looping.
    assertEquals(ErrorCode.PRINT_FAILED, code { writePrintBytes(bytes, { _, _, _, _ -> 0 }) })
    assertEquals(ErrorCode.BAD_REQUEST, code { writePrintBytes(ByteArray(0), { _, _, length, _ -> length }) })
  }

  @Test
  fun usbPermissionQueueAsksOneDeviceAtATimeInOrder() {
    val granted = mutableSetOf<String>()
    val asked = mutableListOf<Pair<String, Int>>()
    val results = mutableListOf<String>()
    // A device counts as allowed when its key is in granted; each request records its key and
    // token in asked.
    val queue = UsbPermissionQueue({ it in granted }, { key, token -> asked += key to token }, {})
    queue.await("a") { results += "a=$it" }
    queue.await("b") { results += "b=$it" }
    // b waits while a's request is open.
    assertEquals(listOf("a"), asked.map { it.first })
    // A result with the wrong token is ignored, so a is still pending.
    queue.complete(asked[0].second + 1)
    granted += "a"
    queue.complete(asked[0].second)
    assertEquals(listOf("a", "b"), asked.map { it.first })
    queue.await("c") { results += "c=$it" }
    // Detaching b fails its wait and close fails c, so every waiter gets exactly one answer.
    queue.detached("b")
    queue.close()
    assertEquals(listOf("a=true", "b=false", "c=false"), results)
  }

  @Test
  fun pinMacPolicyLimitsAttemptsPerWindowAndBoot() {
    var early = emptyList<Long>()
    // Five reservations 100 ms apart build a list of five times.
    repeat(5) { early = PinMacPolicy.reserve(if (it == 0) null else 1, early, 1, it * 100L) }
    assertEquals(5, early.size)
    assertEquals(ErrorCode.FAILED, code { PinMacPolicy.reserve(1, early, 1, 1_000) })
    // A sixth with a different third argument starts a new list of one.
    assertEquals(1, PinMacPolicy.reserve(1, early, 2, 1_000).size)
    val later = List(20) { 100_000L + it }
    assertEquals(ErrorCode.FAILED, code { PinMacPolicy.reserve(1, later, 1, 150_000) })
    // At 160,020 every stored time is more than 60,000 ms old, so only the new time remains.
    assertEquals(1, PinMacPolicy.reserve(1, later, 1, 160_020).size)
    // A stored time later than now is refused.
    assertEquals(ErrorCode.FAILED, code { PinMacPolicy.reserve(1, listOf(5_000), 1, 4_000) })
    assertEquals(ErrorCode.FAILED, code { PinMacPolicy.reserve(null, listOf(1), 1, 4_000) })
  }

  @Test
  fun printProtocolDecodeChecksLengthPaddingAndAlphabet() {
    val decode = { text: String -> PrintProtocol.decode(text) { Base64.getDecoder().decode(it) } }
    assertArrayEquals("hello".toByteArray(), decode("aGVsbG8="))
    // 4 * ((MAX_PRINT_BYTES + 2) / 3) is the base64 length of the largest payload, and four
    // characters more are too large.
    assertEquals(ErrorCode.TOO_LARGE, code { decode("A".repeat(4 * ((MAX_PRINT_BYTES + 2) / 3) + 4)) })
    // Seven characters are not a multiple of four.
    assertEquals(ErrorCode.BAD_REQUEST, code { decode("aGVsbG8") })
    assertEquals(ErrorCode.BAD_REQUEST, code { decode("aG=sbG8=") })
    assertEquals(ErrorCode.BAD_REQUEST, code { decode("aGVs bG8") })
  }

  @Test
  fun originPolicyKeepsToTheTillsOrigin() {
    val policy = OriginPolicy(BuildConfig.DALBELOR_ORIGIN)
    // The explicit default port 443, a path and a query still count as the till's origin.
    assertTrue(policy.allows("${BuildConfig.DALBELOR_ORIGIN}:443/sale?x=1"))
    // Another scheme, another port, user info, a longer host, a space in the URL and null are all
    // refused.
    listOf("http://pos.till-vendor.example", "https://pos.till-vendor.example:8443", "https://a@pos.till-vendor.example",
      "https://pos.till-vendor.example.evil.example", "https://pos.till-vendor.example/ x", null).forEach { assertFalse(policy.allows(it)) }
    listOf("https://elsewhere.example", "${BuildConfig.DALBELOR_ORIGIN}/path", "http://127.0.0.1:18960").forEach {
      // The constructor refuses a different origin, an origin with a path, and a local http origin
      // unless allowLocal is set.
      assertTrue(runCatching { OriginPolicy(it) }.isFailure)
    }
    assertTrue(OriginPolicy("http://127.0.0.1:18960", allowLocal = true).allows("http://127.0.0.1:18960/"))
  }
}
