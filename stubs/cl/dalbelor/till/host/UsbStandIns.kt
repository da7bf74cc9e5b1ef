/*
 * Stand-ins for the USB side that Robolectric lacks: the person who answers Android's USB permission
 * dialog (PersonUsbManager) and a receipt printer that takes bulk OUT transfers (PrinterConnection).
 * Both are named in robolectric.properties.
 */
package cl.dalbelor.till.host

import android.app.PendingIntent
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbManager
import java.io.ByteArrayOutputStream
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.Resetter
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowUsbDeviceConnection
import org.robolectric.shadows.ShadowUsbManager

@Implements(UsbManager::class)
class PersonUsbManager : ShadowUsbManager() {
  private val asked = mutableListOf<Pair<UsbDevice, PendingIntent>>()

  @Implementation
  protected fun requestPermission(device: UsbDevice, intent: PendingIntent) {
    asked += device to intent
  }

  /** Taps "Allow" on every dialog shown so far; answers how many there were. */
  fun allowAll(): Int {
    val open = asked.toList()
    asked.clear()
    open.forEach { (device, intent) ->
      grantPermission(device)
      intent.send()
    }
    return open.size
  }

  companion object {
    fun of(manager: UsbManager): PersonUsbManager = Shadow.extract(manager)

    /** A receipt printer: interface class 7 with one bulk OUT endpoint, ids from device_filter. */
    fun receiptPrinter(name: String = "/dev/bus/usb/001/002", vendorId: Int = 1208, productId: Int = 514, interfaceClass: Int = 7): UsbDevice {
      val endpoint = UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)
      val printer = UsbInterface(0, 0, "printer", interfaceClass, 1, 2).apply { setEndpoints(arrayOf(endpoint)) }
      val configuration = UsbConfiguration(1, "default", 0x80, 50).apply { setInterfaces(arrayOf(printer)) }
      return UsbDevice.Builder(name, vendorId, productId, 0, 0, 0, "Receipt", "Printer 80", "1.0",
        arrayOf(configuration), null, false, false, false, false, false).build(object : IUsbSerialReader.Stub() {
        override fun getSerial(packageName: String) = "0001"
      })
    }
  }
}

@Implements(UsbDeviceConnection::class)
class PrinterConnection : ShadowUsbDeviceConnection() {
  @Implementation
  override fun claimInterface(intf: UsbInterface, force: Boolean) = true

  @Implementation
  override fun releaseInterface(intf: UsbInterface) = true

  @Implementation
  override fun bulkTransfer(endpoint: UsbEndpoint, buffer: ByteArray, offset: Int, length: Int, timeout: Int): Int {
    synchronized(received) { received.write(buffer, offset, length) }
    return length
  }

  companion object {
    private val received = ByteArrayOutputStream()

    /** The bytes that reached the printer since the last call. */
    fun take(): ByteArray = synchronized(received) { received.toByteArray().also { received.reset() } }

    @Resetter
    @JvmStatic
    fun reset() {
      synchronized(received) { received.reset() }
    }
  }
}
