@file:JvmName("UsbPrinterRulesKt")

package cl.dalbelor.till

import java.util.Locale

/**
 * 单行设备摘要：厂商、产品名、VID:PID、设备类、接口类与识别结果。
 */
internal fun usbDeviceSummary(device: PrinterDevice, rules: UsbPrinterRules): String {
    // Lowercase hex padded to four digits, e.g. 1208 and 514 give "04b8:0202". Locale.ROOT keeps
    // the digits ASCII.
    val vidPid = String.format(Locale.ROOT, "%04x:%04x", device.vendorId, device.productId)
    val manufacturer = usbDeviceSummaryLabel(device.manufacturer)
    val product = usbDeviceSummaryLabel(device.product)
    val deviceClass = device.deviceClass
    val interfaceClasses = device.interfaceClasses.joinToString(",").ifEmpty { "无" }
    val recognized = if (rules.recognizes(device)) "是" else "否"
    return "$manufacturer $product ($vidPid) · 设备类 $deviceClass · 接口类 $interfaceClasses · 打印机：$recognized"
}

/**
 * 制造商/产品名的安全标签：缺失给「未知」；控制字符与格式字符（含换行）折叠成空格、
 * 去外边距；超长按 256 截断。
 */
private fun usbDeviceSummaryLabel(raw: String?): String {
    // Trim runs before ifEmpty, so a name of only control characters shows as 未知.
    val safe = (raw.orEmpty()).replace(Regex("[\\p{Cc}\\p{Cf}]+"), " ").trim().ifEmpty { "未知" }
    return safe.take(256)
}
