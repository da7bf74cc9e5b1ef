package cl.dalbelor.till

import android.webkit.WebView

/**
 * 清空 WebView 的 HTTP 缓存（包括磁盘上的缓存文件）。
 */
internal fun clearHttpCache(view: WebView) {
    // true also deletes disk files. The cache is per application, so every WebView loses it.
    view.clearCache(true)
}
