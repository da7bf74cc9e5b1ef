package cl.dalbelor.till

/**
 * 一条厂商/产品组合规则（`<usb-device vendor-id=".." product-id=".."/>`）。
 * 识别由接口类 7 或这些**精确的厂商/产品组合**决定——绝不按厂商单匹配。
 */
data class UsbProductId(val vendorId: Int, val productId: Int)
