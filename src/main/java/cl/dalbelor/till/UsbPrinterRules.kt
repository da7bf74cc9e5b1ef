/*
 * Decides whether a USB device counts as a printer and which bulk-out endpoint to write to, using
 * plain data types only. A device qualifies by class 7 on the device or on any interface, or by an
 * exact vendor/product pair that fromFilterEntries builds from filter attribute maps.
 * bulkOutTarget checks recognizes first, then orders the candidate interfaces and takes the first
 * bulk-out endpoint it finds. usbDeviceSummary reports the same recognizes result in its one-line
 * text.
 */
package cl.dalbelor.till

import java.util.Locale

/**
 * 内置 USB 打印机识别的**纯判定逻辑**（无 Android 依赖，JVM 可测）。
 *
 * 识别两类打印机：
 *  1. 接口类 7 = "Printer" 的设备（及设备类 7）；
 *  2. 厂商/产品组合在列表内的设备（列表由 [fromFilterEntries] 从 device filter 条目构造）。
 *
 * [exactProducts] 是**厂商/产品组合**集合（必须整对匹配，绝不按厂商单匹配）；与接口类判定取并集。
 */
class UsbPrinterRules(val exactProducts: Set<UsbProductId> = emptySet()) {

    /** 设备（或任一接口）声明 Printer 类（7）。 */
    fun isClassPrinter(device: PrinterDevice): Boolean =
        device.deviceClass == 7 ||
            7 in device.interfaceClasses

    /** 是否识别（接口类 7，或厂商/产品组合在列表内）。 */
    fun recognizes(device: PrinterDevice): Boolean =
        isClassPrinter(device) || UsbProductId(device.vendorId, device.productId) in exactProducts

    /**
     * 为设备选定一个 BulkOut 目标，或 null（未识别或读不到端点一律拒绝，绝不猜端点）。
     *
     * 类打印机设备：设备类 7 时考虑全部接口，否则只考虑接口类 7 的接口，且接口类 7 的接口优先；
     * 按厂商/产品组合识别的设备：按原顺序取首个带 BulkOut 端点的接口。
     */
    internal fun bulkOutTarget(device: PrinterDevice, interfaces: List<BulkOutInterface>): BulkOutTarget? {
        if (!recognizes(device)) return null
        // sortedBy is stable, so interfaces of classes [255, 7, 7] on a class-7 device become [7,
        // 7, 255], and the two class-7 interfaces keep their original order.
        val ordered: List<BulkOutInterface> = if (isClassPrinter(device)) {
            interfaces
                .filter { device.deviceClass == 7 || it.interfaceClass == 7 }
                .sortedBy { if (it.interfaceClass == 7) 0 else 1 }
        } else {
            // A device matched only by its vendor/product pair keeps the caller's interface order
            // unfiltered.
            interfaces
        }
        // An interface with no bulk-out endpoint is skipped rather than ending the search; the
        // result is null when none has one.
        return ordered.firstNotNullOfOrNull { iface ->
            iface.bulkOutEndpoints.firstOrNull()?.let { BulkOutTarget(iface.index, it) }
        }
    }

    companion object {
        /** 非负十进制整数 → Int；非数字（空、十六进制、负号、空白）或超出 0..0xFFFF → null。 */
        private fun fromDecimal(value: String?): Int? =
            value?.takeIf { it.isNotEmpty() && it.all { c -> c in '0'..'9' } }
                ?.toIntOrNull()
                ?.takeIf { it in 0..0xFFFF }

        /**
         * 由 `<usb-device>` 条目构造（每条目：属性名 → 值），绝不按厂商单匹配。规则：
         *  - 每行必须恰好是**整对**（只有 `vendor-id` 与 `product-id` 两个属性）—— 拒绝"只有厂商"的规则；
         *  - 值仅接受**非负十进制整数字符串**（十六进制形式一律拒绝）；
         *  - 无效/不完整行一律丢弃，并在最终集合去重（重复按同一组合处理）。
         */
        fun fromFilterEntries(entries: List<Map<String, String>>): UsbPrinterRules {
            val products: Set<UsbProductId> = entries.mapNotNull { e ->
                if (e.keys != setOf("vendor-id", "product-id")) {
                    // A row with an extra attribute, or with only vendor-id, is dropped here, so
                    // no rule ever matches on vendor alone.
                    return@mapNotNull null
                }
                // Values such as "0x04b8", "-1" or "70000" give null and drop the whole row.
                val vendor = fromDecimal(e["vendor-id"]) ?: return@mapNotNull null
                val product = fromDecimal(e["product-id"]) ?: return@mapNotNull null
                UsbProductId(vendor, product)
            }.toSet()
            return UsbPrinterRules(products)
        }
    }
}

/**
 * 单行设备摘要：厂商、产品名、VID:PID、设备类、接口类与识别结果。
 */
internal fun usbDeviceSummary(device: PrinterDevice, rules: UsbPrinterRules): String {
    // Zero-padded lowercase hex, so vendor 1208 prints as "04b8".
    val vidPid = String.format(Locale.ROOT, "%04x:%04x", device.vendorId, device.productId)
    val manufacturer = usbDeviceSummaryLabel(device.manufacturer)
    val product = usbDeviceSummaryLabel(device.product)
    val interfaceClasses = device.interfaceClasses.joinToString(",").ifEmpty { "无" }
    val recognized = if (rules.recognizes(device)) "是" else "否"
    return "$manufacturer $product ($vidPid) · 设备类 ${device.deviceClass} · 接口类 $interfaceClasses · 打印机：$recognized"
}

/**
 * 制造商/产品名的安全标签：缺失给「未知」；控制字符与格式字符（含换行）折叠成空格、
 * 去外边距；超长按 256 截断。
 */
private fun usbDeviceSummaryLabel(raw: String?): String {
    // A name like "Foo\nBar" becomes "Foo Bar"; a null or whitespace-only name becomes 未知.
    val safe = raw.orEmpty().replace(Regex("[\\p{Cc}\\p{Cf}]+"), " ").trim().ifEmpty { "未知" }
    return safe.take(256)
}
