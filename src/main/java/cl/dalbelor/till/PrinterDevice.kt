/*
 * Holds one USB device's identifiers, descriptor strings and class codes, used to decide which
 * devices are printers and how to label them.
 */
package cl.dalbelor.till

data class PrinterDevice(
  val key: String,
  val vendorId: Int,
  val productId: Int,
  val manufacturer: String?,
  val product: String?,
  val deviceClass: Int,
  val interfaceClasses: List<Int>,
)
