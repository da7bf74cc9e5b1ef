/*
 * Turns a keyboard-mode barcode scanner's keys (the code, then Enter) into scan events pushed to
 * subscribed pages. Keys are consumed only while a page is subscribed, so normal typing is kept
 * otherwise. Scans are dropped while blocked (an update is installing).
 */
package cl.dalbelor.till

import android.view.KeyEvent
import androidx.webkit.JavaScriptReplyProxy
import org.json.JSONObject

class ScannerInputService(private val blocked: () -> Boolean) {
  private val subscribers = linkedSetOf<JavaScriptReplyProxy>()
  private val buffer = StringBuilder()

  fun subscribe(proxy: JavaScriptReplyProxy) {
    subscribers.add(proxy)
  }

  fun unsubscribe(proxy: JavaScriptReplyProxy) {
    subscribers.remove(proxy)
  }

  fun status(): Map<String, Any> = mapOf("subscribed" to subscribers.isNotEmpty(), "blocked" to blocked())

  fun onKey(event: KeyEvent): Boolean {
    if (subscribers.isEmpty()) {
      buffer.setLength(0)
      return false
    }
    val down = event.action == KeyEvent.ACTION_DOWN
    if (event.keyCode == KeyEvent.KEYCODE_ENTER || event.keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER) {
      if (down) {
        push(buffer.toString())
        buffer.setLength(0)
      }
      return true
    }
    val char = event.unicodeChar
    // 0 is no character, a negative value a dead key; control characters are not part of a code.
    if (char <= 0 || Character.isISOControl(char)) return false
    // Both the down and the up of a consumed key are kept from the page.
    if (down && buffer.length < MaxCode) buffer.appendCodePoint(char)
    return true
  }

  private fun push(code: String) {
    if (code.isEmpty() || blocked()) return
    val message = JSONObject(mapOf("event" to "scan", "data" to mapOf("code" to code))).toString()
    // A page that is gone just loses the event.
    subscribers.toList().forEach { runCatching { it.postMessage(message) } }
  }

  private companion object {
    const val MaxCode = 4096
  }
}
