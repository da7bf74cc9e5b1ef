/*
 * Builds display labels for the printers the rules recognize, sorted by key. Each label is maker
 * and model, falling back to USB and Printer, followed by the hex vendor:product ids. When two
 * labels would match, each one gets its cleaned key as a suffix.
 */
package cl.dalbelor.till

import java.util.Locale

@Suppress("CyclomaticComplexMethod")
object PrinterNames {
  internal fun list(devices: List<PrinterDevice>, rules: UsbPrinterRules = UsbPrinterRules()): List<NamedPrinter> {
    val printers = devices.filter(rules::recognizes).sortedBy { it.key }
    val labels = printers.associate { it.key to name(it) }
    return printers.map {
      val duplicate = labels.values.count { label -> label == labels[it.key] } > 1
      val suffix = if (duplicate) " [USB ${clean(it.key)}]" else ""
      NamedPrinter(it.key, name(it, suffix), printers.size == 1)
    }
  }

  // Replaces control and format characters with spaces.
  internal fun clean(value: String) = value.replace(Regex("[\\p{Cc}\\p{Cf}]+"), " ").trim()

  @Suppress("MagicNumber")
  private fun name(device: PrinterDevice, extra: String = ""): String {
    val maker = clean(device.manufacturer.orEmpty()).ifEmpty { "USB" }
    val model = clean(device.product.orEmpty()).ifEmpty { "Printer" }
    val ids = " (%04x:%04x)".format(Locale.ROOT, device.vendorId, device.productId)
    // Caps the whole label at 256 chars: the maker and model part gives up room for the ids and up
    // to 80 suffix chars. A high surrogate left at the cut is dropped so no surrogate pair is
    // split.
    val label = "$maker $model".take(256 - extra.takeLast(80).length - ids.length)
      .let { if (it.lastOrNull()?.isHighSurrogate() == true) it.dropLast(1) else it }
    return label + extra.takeLast(80) + ids
  }
}
