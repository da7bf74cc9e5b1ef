/*
 * Stand-in for the WebView renderer's support-library glue, the part that a device's WebView package
 * ships and Robolectric lacks. androidx.webkit (real) loads this class through
 * WebView.getWebViewClassLoader() (see cl.dalbelor.till.host.RendererShadow). It reports the two
 * features the bridge needs, records each WebView's message listener and document-start scripts,
 * and lets the host post a page message and collect what the app replies.
 */
package org.chromium.support_lib_glue

import android.net.Uri
import android.webkit.WebView
import java.lang.reflect.InvocationHandler
import java.util.WeakHashMap
import java.util.concurrent.Callable
import org.chromium.support_lib_boundary.WebMessageListenerBoundaryInterface
import org.chromium.support_lib_boundary.util.BoundaryInterfaceReflectionUtil
import org.chromium.support_lib_boundary.util.Features

object SupportLibReflectionUtil {
  @JvmStatic
  fun createWebViewProviderFactory(): InvocationHandler = InvocationHandler { _, method, args ->
    when (method.name) {
      "getSupportedFeatures" -> arrayOf(Features.WEB_MESSAGE_LISTENER, Features.DOCUMENT_START_SCRIPT)
      "createWebView" -> RendererPage.of(args[0] as WebView).provider
      else -> null
    }
  }
}

/** The page shown in one WebView, as the renderer sees it. */
class RendererPage private constructor(private val webView: WebView) {
  var listener: InvocationHandler? = null
    private set
  var listenerOrigins = emptyList<String>()
    private set
  val scripts = mutableListOf<String>()
  val replies = mutableListOf<String>()
  private var peer: Any? = null

  internal val provider = InvocationHandler { _, method, args ->
    when (method.name) {
      "addWebMessageListener" -> {
        @Suppress("UNCHECKED_CAST")
        listenerOrigins = (args[1] as Array<String>).toList()
        listener = args[2] as InvocationHandler
        null
      }
      "removeWebMessageListener" -> { listener = null; null }
      "addDocumentStartJavaScript" -> {
        val script = args[0] as String
        scripts += script
        InvocationHandler { _, _, _ -> scripts.remove(script); null }
      }
      else -> null
    }
  }

  private val replyProxy = InvocationHandler { _, method, args ->
    when (method.name) {
      "postMessage" -> synchronized(replies) { replies += args[0] as String; null }
      // androidx.webkit keeps one JavaScriptReplyProxy per renderer-side proxy.
      "getOrCreatePeer" -> peer ?: (args[0] as Callable<*>).call().also { peer = it }
      else -> null
    }
  }

  /** Sends text as window.DalbelorNative.postMessage(text) would from a frame of origin. */
  fun post(origin: String, text: String, mainFrame: Boolean = true) {
    val message = InvocationHandler { _, method, _ ->
      when (method.name) {
        "getData" -> text
        "getPorts" -> emptyArray<InvocationHandler>()
        "getSupportedFeatures" -> emptyArray<String>()
        else -> null
      }
    }
    val target = BoundaryInterfaceReflectionUtil.castToSuppLibClass(
      WebMessageListenerBoundaryInterface::class.java, checkNotNull(listener) { "no message listener" })
    target!!.onPostMessage(webView, message, Uri.parse(origin), mainFrame, replyProxy)
  }

  /** Replies received so far, and forgets them. */
  fun takeReplies(): List<String> = synchronized(replies) { replies.toList().also { replies.clear() } }

  companion object {
    private val pages = WeakHashMap<WebView, RendererPage>()

    fun of(webView: WebView): RendererPage = synchronized(pages) { pages.getOrPut(webView) { RendererPage(webView) } }
  }
}
