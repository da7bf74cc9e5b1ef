@file:JvmName("UsbPrinterServiceKt")

package cl.dalbelor.till

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri

/** 权限结果广播的过滤器：按 action 及 data 的 scheme 与 authority 匹配。 */
internal fun usbPermissionFilter(action: String): IntentFilter =
    IntentFilter(action).apply {
        // The intent carries a data URI, so the filter needs this scheme and authority to match
        // it.
        addDataScheme("dalbelor-usb")
        // A null port matches any port.
        addDataAuthority("permission", null)
    }

/**
 * 权限请求 Intent：data 为 `dalbelor-usb://permission/<session>/<token>`，
 * 并在 extras 中带上 session 与 requestToken。
 */
internal fun usbPermissionIntent(context: Context, action: String, session: String, token: Int): Intent =
    Intent(action)
        .setPackage(context.packageName)
        .setData(Uri.parse("dalbelor-usb://permission/$session/$token"))
        .putExtra("session", session)
        .putExtra("requestToken", token)
