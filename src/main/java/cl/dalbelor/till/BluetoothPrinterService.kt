// Prints to bonded Bluetooth imaging devices over SPP, one job at a time; replies on the main looper.
package cl.dalbelor.till

import android.annotation.SuppressLint
import android.bluetooth.BluetoothClass
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothSocket
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Base64
import java.util.UUID
import java.util.concurrent.Executors

class BluetoothPrinterService(private val context: Context) : AutoCloseable {
  private val handler = Handler(Looper.getMainLooper())
  private val worker = Executors.newSingleThreadExecutor()
  @Volatile private var closed = false
  @Volatile private var socket: BluetoothSocket? = null

  fun printers(): List<Map<String, Any>> =
    devices().let { found -> found.map { mapOf("name" to it.first, "default" to (found.size == 1)) } }

  fun print(name: String, encoded: String, readyAt: Long, reply: (ErrorCode?) -> Unit) {
    if (closed) return reply(ErrorCode.PRINT_FAILED)
    val bytes = try {
      PrintProtocol.decode(encoded) { Base64.decode(it, Base64.NO_WRAP) }
    } catch (failure: PrintFailure) { return reply(failure.code) }
    val device = devices().find { it.first == name }?.second ?: return reply(ErrorCode.PRINTER_NOT_FOUND)
    // The 28 s budget counts from readyAt; close drops it to 0.
    val remaining = { if (closed) 0L else readyAt + PRINT_DEADLINE_MS - SystemClock.elapsedRealtime() }
    worker.execute {
      val error = try {
        send(device, bytes, remaining); null
      } catch (failure: PrintFailure) { failure.code } catch (_: Exception) { ErrorCode.PRINT_FAILED }
      handler.post { reply(error) }
    }
  }

  @SuppressLint("MissingPermission")
  private fun send(device: BluetoothDevice, bytes: ByteArray, remaining: () -> Long) {
    if (remaining() <= 0L) fail(ErrorCode.PRINT_FAILED)
    val open = device.createRfcommSocketToServiceRecord(SerialPort).also { socket = it }
    // connect and write have no timeout, so the socket is closed when the budget runs out.
    val expire = Runnable { runCatching { open.close() } }
    handler.postDelayed(expire, remaining().coerceAtLeast(0L))
    try {
      open.connect()
      val out = open.outputStream
      writePrintBytes(bytes, { buffer, offset, length, _ -> out.write(buffer, offset, length); length }, remaining)
      out.flush()
    } finally {
      handler.removeCallbacks(expire)
      runCatching { open.close() }
      socket = null
    }
  }

  // Bonded imaging devices, named by cleaned name or address; colliding names get the address.
  @SuppressLint("MissingPermission")
  private fun devices(): List<Pair<String, BluetoothDevice>> {
    val found = try {
      val adapter = context.getSystemService(BluetoothManager::class.java)?.adapter?.takeIf { it.isEnabled }
      adapter?.bondedDevices.orEmpty()
        .filter { it.bluetoothClass?.majorDeviceClass == BluetoothClass.Device.Major.IMAGING }
        .sortedBy { it.address }
        .map { it to PrinterNames.clean(it.name.orEmpty()).take(MaxLabel).ifEmpty { it.address } }
    } catch (_: SecurityException) {
      return emptyList()
    }
    return found.map { (device, label) ->
      (if (found.count { it.second == label } > 1) "$label [${device.address}]" else label) to device
    }
  }

  override fun close() {
    closed = true
    runCatching { socket?.close() }
    // Queued jobs still run, find the budget at 0 and reply PRINT_FAILED.
    worker.shutdown()
  }

  private companion object {
    val SerialPort: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
    // Leaves room for " [address]" within the 256-character name limit.
    const val MaxLabel = 236
  }
}
