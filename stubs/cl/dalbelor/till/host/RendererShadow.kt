/*
 * Registers the WebView renderer stand-in (org.chromium.support_lib_glue) with Robolectric: WebView's
 * factory answers getWebViewClassLoader with the stand-in's loader, and every other call as
 * Robolectric's own ShadowWebView does. Named in robolectric.properties.
 */
package cl.dalbelor.till.host

import android.webkit.WebView
import android.webkit.WebViewFactoryProvider
import java.lang.reflect.Proxy
import org.chromium.support_lib_glue.SupportLibReflectionUtil
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView
import org.robolectric.util.ReflectionHelpers

@Implements(WebView::class)
class RendererShadow : ShadowWebView() {
  companion object {
    private val factory: WebViewFactoryProvider by lazy {
      val robolectric = ReflectionHelpers.createDeepProxy(WebViewFactoryProvider::class.java)
      Proxy.newProxyInstance(WebViewFactoryProvider::class.java.classLoader, arrayOf(WebViewFactoryProvider::class.java)) { _, method, args ->
        if (method.name == "getWebViewClassLoader") SupportLibReflectionUtil::class.java.classLoader
        else method.invoke(robolectric, *(args ?: emptyArray()))
      } as WebViewFactoryProvider
    }

    @JvmStatic
    @Implementation(methodName = "getFactory")
    fun rendererFactory(): WebViewFactoryProvider = factory
  }
}
