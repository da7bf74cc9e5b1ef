/*
 * Connects a WebView page to native printing, scanning and device services: pages from the
 * policy's origin post JSON requests and get JSON replies on the same reply proxy. The ops hello,
 * printers and print go through PrintProtocol.parse. All other ops need exactly three top-level
 * keys and are checked and answered inline. A print job takes a slot with startPrint and releases
 * it with finishPrint through a shared flag, whether the job completes or throws. Any exception
 * while handling a message becomes an error reply that carries the request id if one was read.
 */
package cl.dalbelor.till

import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import android.os.SystemClock
import android.webkit.WebView
import androidx.webkit.JavaScriptReplyProxy
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import org.json.JSONObject

object NativeBridge {
  @SuppressLint("RequiresFeature")
  @Suppress("LongParameterList", "CyclomaticComplexMethod", "LongMethod")
  internal fun install(
    context: Context,
    webView: WebView,
    policy: OriginPolicy,
    usb: UsbPrinterService?,
    bluetooth: BluetoothPrinterService? = null,
    scanner: ScannerInputService? = null,
    requestBluetooth: (done: () -> Unit) -> Unit = { done -> done() },
    updateGuard: (ready: Boolean, busy: Boolean, language: String, requestId: String?) -> Unit =
      { _, _, _, _ -> },
    startPrint: () -> Boolean = { true },
    finishPrint: () -> Unit = {},
    reload: (clear: Boolean) -> Unit = {}
  ) {
    // Both checks throw IllegalStateException before any listener or script is registered, so
    // install fails on WebViews without these features.
    check(WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER))
    check(WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT))
    // The same one-origin set limits both the message listener and the injected script.
    val allowedOrigins = setOf(policy.origin)
    // The MAC helper exists only without a scanner, so offline.pin.mac answers UNSUPPORTED in
    // scanner mode.
    val offlinePinMac = if (scanner == null) OfflinePinMac(context) else null
    val appKind = if (scanner != null) "android-scanner" else "android-till"

    WebViewCompat.addWebMessageListener(
      webView,
      ObjectName,
      allowedOrigins
    ) { _, message, sourceOrigin, isMainFrame, replyProxy ->
      if (!policy.allows(sourceOrigin.toString())) return@addWebMessageListener
      // The arrival time is taken before parsing and is later handed to the Bluetooth print call.
      val readyAt = SystemClock.elapsedRealtime()
      // It is declared outside the try so the catch blocks can echo it, and it stays null if
      // parsing fails first.
      var requestId: String? = null
      try {
        val body = message.data ?: fail(ErrorCode.BAD_REQUEST)
        if (body.length > MaxMessageLength) fail(ErrorCode.TOO_LARGE)
        val parsed = JSONObject(body)
        // An id that is not a string of 1 to 128 characters becomes null; for example, "" gives an
        // error reply with no id.
        requestId = (parsed.opt("id") as? String)?.takeIf { it.length in 1..128 }
        val operation = parsed.opt("op") as? String ?: fail(ErrorCode.BAD_REQUEST)
        if (operation !in setOf("hello", "printers", "print")) {
          // Only the key count is checked, so {id, op, args} or {id, op, event} pass, and any
          // fourth key is rejected.
          if (requestId == null || parsed.length() != 3) fail(ErrorCode.BAD_REQUEST)
          if (operation == "subscribe" || operation == "unsubscribe") {
            if (scanner == null) fail(ErrorCode.UNSUPPORTED)
            if (parsed.opt("event") != "scan") fail(ErrorCode.UNSUPPORTED)
            // The reply proxy itself is what gets subscribed or unsubscribed with the scanner
            // service.
            if (operation == "subscribe") scanner.subscribe(replyProxy) else scanner.unsubscribe(replyProxy)
            reply(replyProxy, PrintProtocol.success(requestId, mapOf("ok" to true)))
            return@addWebMessageListener
          }
          val args = parsed.opt("args") as? JSONObject ?: fail(ErrorCode.BAD_REQUEST)
          // The size is measured in bytes of the re-serialized args, capped at 65536.
          if (args.toString().toByteArray().size > MaxOtherBytes) fail(ErrorCode.BAD_REQUEST)
          when (operation) {
            "update.guard" -> {
              // Only the main frame may update the guard. For example,
              // {"ready":true,"busy":false,"language":"es"} passes, and any key besides the four
              // listed fails.
              if (
                !isMainFrame || args.length() !in 3..4 ||
                args.opt("ready") !is Boolean || args.opt("busy") !is Boolean ||
                args.opt("language") !in setOf("zh", "es") ||
                args.keys().asSequence().any { it !in setOf("ready", "busy", "language", "requestId") }
              ) fail(ErrorCode.BAD_REQUEST)
              // A requestId that is present but not a string of 1 to 128 characters is rejected
              // rather than ignored.
              val guardRequestId = if (args.has("requestId")) {
                (args.opt("requestId") as? String)?.takeIf { it.length in 1..128 } ?: fail(ErrorCode.BAD_REQUEST)
              } else {
                null
              }
              updateGuard(
                args.getBoolean("ready"),
                args.getBoolean("busy"),
                args.getString("language"),
                guardRequestId
              )
              reply(replyProxy, PrintProtocol.success(requestId, mapOf("ok" to true)))
            }
            "shell.reload", "cache.clear" -> {
              if (scanner == null) fail(ErrorCode.UNSUPPORTED)
              if (args.length() != 0) fail(ErrorCode.BAD_REQUEST)
              // The acknowledgement is sent before the reload is queued on the WebView's thread,
              // so the page gets it before being reloaded; cache.clear passes true.
              reply(replyProxy, PrintProtocol.success(requestId, mapOf("ok" to true)))
              webView.post { reload(operation == "cache.clear") }
            }
            "offline.pin.mac" -> {
              if (args.length() != 1) fail(ErrorCode.BAD_REQUEST)
              val hash = args.opt("hash") as? String ?: fail(ErrorCode.BAD_REQUEST)
              val mac = offlinePinMac ?: fail(ErrorCode.UNSUPPORTED)
              reply(replyProxy, PrintProtocol.success(requestId, mapOf("mac" to mac.mac(hash))))
            }
            "scanner.status" -> {
              if (args.length() != 0) fail(ErrorCode.BAD_REQUEST)
              val service = scanner ?: fail(ErrorCode.UNSUPPORTED)
              reply(replyProxy, PrintProtocol.success(requestId, service.status()))
            }
            "device.info" -> {
              if (args.length() != 0) fail(ErrorCode.BAD_REQUEST)
              val metrics = context.resources.displayMetrics
              // Takes the Chrome/<version> token from the user agent, or "WebView" if there is
              // none.
              val engine = Regex("Chrome/[^ ]+").find(webView.settings.userAgentString)?.value ?: "WebView"
              reply(
                replyProxy,
                PrintProtocol.success(
                  requestId,
                  mapOf(
                    "kind" to appKind, "version" to Version, "os" to "android",
                    "osVersion" to Build.VERSION.RELEASE, "model" to Build.MODEL,
                    "engine" to engine,
                    "screen" to mapOf("width" to metrics.widthPixels, "height" to metrics.heightPixels, "scale" to metrics.density)
                  )
                )
              )
            }
            else -> fail(ErrorCode.UNSUPPORTED)
          }
          // Keeps the inline ops from reaching PrintProtocol.parse.
          return@addWebMessageListener
        }
        val raw =
          parsed.keys().asSequence().associateWith { key ->
            val value = parsed.opt(key)
            // JSON null becomes Kotlin null, so parse sees null rather than the JSONObject.NULL
            // sentinel.
            if (value == JSONObject.NULL) null else value
          }
        val request = PrintProtocol.parse(raw)
        when (request.op) {
          "hello" ->
            reply(replyProxy, PrintProtocol.success(request.id, mapOf("app" to "dalbelor-$appKind", "api" to 1, "version" to Version, "os" to "android")))
          "printers" ->
            if (bluetooth == null) {
              // With no Bluetooth service the USB list is sent at once; otherwise requestBluetooth
              // must call done for any reply to be sent.
              replyPrinters(request, bluetooth, usb, replyProxy)
            } else {
              requestBluetooth { replyPrinters(request, bluetooth, usb, replyProxy) }
            }
          "print" -> {
            // When no slot is taken, the job fails with PRINT_FAILED and finishPrint is not
            // called.
            if (!startPrint()) fail(ErrorCode.PRINT_FAILED)
            // An array, so the completion lambda and the catch below share one mutable flag.
            val finished = booleanArrayOf(false)
            try {
              if (bluetooth != null) {
                // Bluetooth wins when both services exist. A missing printer or bytes value throws
                // here and is handled by the catch below.
                bluetooth.print(request.printer!!, request.bytes!!, readyAt) { code ->
                  replyFinished(finished, finishPrint, request, replyProxy, code)
                }
              } else {
                checkNotNull(usb).print(request.printer!!, request.bytes!!) { code ->
                  replyFinished(finished, finishPrint, request, replyProxy, code)
                }
              }
            } catch (error: Exception) {
              // The print never started, so release the print slot before reporting the failure.
              if (!finished[0]) {
                finished[0] = true
                finishPrint()
              }
              // The outer catch then replies with a PrintFailure's own code, or BAD_REQUEST for
              // any other exception.
              throw error
            }
          }
        }
      } catch (error: PrintFailure) {
        reply(replyProxy, PrintProtocol.error(requestId, error.code))
      } catch (_: Exception) {
        reply(replyProxy, PrintProtocol.error(requestId, ErrorCode.BAD_REQUEST))
      }
    }

    // The asset's placeholders are replaced with the JSON-quoted version and the literal true or
    // false for scanner support, and the result runs at document start for the allowed origin.
    context.assets.open("dalbelor-bridge.js").bufferedReader().use { it.readText() }
      .replace("__DALBELOR_VERSION_JSON__", JSONObject.quote(Version))
      .replace("__DALBELOR_SCANNER__", (scanner != null).toString())
      .let { WebViewCompat.addDocumentStartJavaScript(webView, it, allowedOrigins) }
  }

  private fun reply(proxy: JavaScriptReplyProxy, message: Map<String, Any?>) {
    // Posting failures, such as a closed page, are swallowed so they never escape the listener.
    runCatching { proxy.postMessage(JSONObject(message).toString()) }
  }

  /**
   * The flag makes finishPrint run once per job, but each call still posts a reply.
   */
  private fun replyFinished(
    finished: BooleanArray,
    finishPrint: () -> Unit,
    request: BridgeRequest,
    replyProxy: JavaScriptReplyProxy,
    code: ErrorCode?
  ) {
    if (!finished[0]) {
      finished[0] = true
      finishPrint()
    }
    reply(
      replyProxy,
      if (code == null) PrintProtocol.success(request.id, mapOf("ok" to true))
      else PrintProtocol.error(request.id, code)
    )
  }

  private fun replyPrinters(
    request: BridgeRequest,
    bluetooth: BluetoothPrinterService?,
    usb: UsbPrinterService?,
    replyProxy: JavaScriptReplyProxy
  ) {
    // The Bluetooth list takes precedence; without Bluetooth, a null USB service makes
    // checkNotNull throw.
    val printers = bluetooth?.printers() ?: checkNotNull(usb).printers()
    reply(replyProxy, PrintProtocol.success(request.id, mapOf("printers" to printers)))
  }

  private const val ObjectName = "DalbelorNative"
  private const val Version = BuildConfig.VERSION_NAME
  /**
   * Compared against the message's character count, not its byte size.
   */
  private const val MaxMessageLength = 2804396
  private const val MaxOtherBytes = 64 * 1024
}
