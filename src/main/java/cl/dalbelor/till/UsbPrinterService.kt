/*
 * Prints to USB printers on Android. It finds attached devices that the loaded filter rules
 * recognize, names them, gets USB permission through a broadcast round trip, and writes each job's
 * decoded bytes to a bulk OUT endpoint. Print requests go into a bounded queue, and pump takes one
 * job at a time: it resolves the printer, waits on the permission queue, then hands the write to a
 * single worker thread whose result is posted back to the main-looper handler. finish is the one
 * place that replies, drops timers and permission waits, and restarts pump. close unregisters both
 * receivers and stops the worker.
 */
package cl.dalbelor.till

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Base64
import java.util.UUID
import java.util.concurrent.Executors
import kotlin.collections.ArrayDeque

class UsbPrinterService(private val context: Context) : AutoCloseable {
  private val manager = context.getSystemService(UsbManager::class.java)
  private val rules = UsbDeviceFilter.load(context.resources)
  private val handler = Handler(Looper.getMainLooper())
  private val worker = Executors.newSingleThreadExecutor()
  private val action = context.packageName + ".USB_PERMISSION"
  /**
   * A random value per instance. The permission receiver ignores any broadcast whose session extra
   * differs, so grants meant for another instance never complete requests here.
   */
  private val session = UUID.randomUUID().toString()
  private val queue = ArrayDeque<Job>()
  /**
   * pump starts nothing while active or writing is set, so at most one job is in flight. writing
   * stays set until the worker's posted result runs, even if finish has already cleared active.
   */
  private var active: Job? = null
  private var writing: Job? = null
  @Volatile private var closed = false
  /**
   * Kept by request token so cancelRequest can cancel exactly the PendingIntent it created.
   */
  private val permissionIntents = mutableMapOf<Int, PendingIntent>()

  private val permissions =
    UsbPermissionQueue(
      hasPermission = { name ->
        manager.deviceList[name]?.let { device ->
          runCatching { manager.hasPermission(device) }.getOrDefault(false)
        } ?: false
      },
      request = { name, token ->
        val device = manager.deviceList[name] ?: fail(ErrorCode.PRINTER_NOT_FOUND)
        if (!rules.recognizes(descriptor(device))) fail(ErrorCode.PRINTER_NOT_FOUND)
        val intent =
          usbPermissionIntent(context, action, session, token)
        val pending =
          PendingIntent.getBroadcast(
            context,
            token,
            intent,
            PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_IMMUTABLE
          )
        permissionIntents[token] = pending
        manager.requestPermission(device, pending)
      },
      cancelRequest = { token ->
        permissionIntents.remove(token)?.cancel()
      }
    )

  private val permissionReceiver =
    object : BroadcastReceiver() {
      override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != action || intent.getStringExtra("session") != session) return
        // If the extra is missing, complete receives -1.
        permissions.complete(intent.getIntExtra("requestToken", -1))
      }
    }

  private val attachmentReceiver =
    object : BroadcastReceiver() {
      override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
          UsbManager.ACTION_USB_DEVICE_ATTACHED -> requestPrinterPermissions()
          UsbManager.ACTION_USB_DEVICE_DETACHED -> {
            @Suppress("DEPRECATION")
            val device = intent.getParcelableExtra<UsbDevice>(UsbManager.EXTRA_DEVICE) ?: return
            // Drops permission state for that device name. The active job is finished as lost only
            // if it was bound to the same device.
            permissions.detached(device.deviceName)
            active?.takeIf { it.device?.deviceName == device.deviceName }?.let { job ->
              finish(job, null, lost = true)
            }
          }
        }
      }
    }

  init {
    val permission = usbPermissionFilter(action)
    val attached = IntentFilter(UsbManager.ACTION_USB_DEVICE_ATTACHED)
    attached.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED)
    // From API 33 both receivers are registered as not exported.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      context.registerReceiver(permissionReceiver, permission, Context.RECEIVER_NOT_EXPORTED)
      context.registerReceiver(attachmentReceiver, attached, Context.RECEIVER_NOT_EXPORTED)
    } else {
      // Before API 33 there is no export flag, so the permission receiver is guarded by a
      // broadcast permission instead.
      @Suppress("UnspecifiedRegisterReceiverFlag")
      context.registerReceiver(
        permissionReceiver,
        permission,
        "${context.packageName}.USB_PERMISSION_INTERNAL",
        handler
      )
      context.registerReceiver(attachmentReceiver, attached)
    }
  }

  fun printers(): List<Map<String, Any>> =
    devices().map { (printer, _) ->
      mapOf("name" to printer.name, "default" to printer.default)
    }

  fun requestPrinterPermissions() {
    if (!closed) {
      // Asks ahead of time for permission on every recognized device, so a later print may find it
      // already granted.
      permissions.preflight(devices().map { it.second.deviceName })
    }
  }

  fun deviceSummaries(): List<String> =
    manager.deviceList.values.sortedBy { it.deviceName }.map {
      usbDeviceSummary(descriptor(it), rules)
    }

  fun print(name: String, encoded: String, reply: (ErrorCode?) -> Unit) {
    // At most eight jobs may be queued or active at once.
    if (closed || queue.size + (if (active == null) 0 else 1) >= 8) {
      reply(ErrorCode.PRINT_FAILED)
      return
    }
    val job = Job(name, encoded, reply)
    try {
      // Decoding up front lets a malformed payload reply right away with its own error code. The
      // bytes are thrown away and decoded again on the worker.
      PrintProtocol.decode(encoded) { Base64.decode(it, Base64.NO_WRAP) }
    } catch (failure: PrintFailure) {
      reply(failure.code)
      return
    }
    // The deadline timer finishes the job as lost with no error code if it is still pending when
    // the timer fires.
    job.timeout = Runnable { finish(job, null, lost = true) }.also {
      handler.postDelayed(it, job.state.remainingMs())
    }
    queue.addLast(job)
    pump()
  }

  private fun pump() {
    if (closed || active != null || writing != null || queue.isEmpty()) return
    val job = queue.removeFirst()
    active = job
    try {
      // A job whose time ran out while it waited in the queue fails without touching any device.
      if (job.state.remainingMs() <= 0L) {
        finish(job, ErrorCode.PRINT_FAILED, lost = false)
        return
      }
      val selected =
        devices().filter { it.first.name == job.name }.singleOrNull()
          ?: run {
            finish(job, ErrorCode.PRINTER_NOT_FOUND, lost = false)
            return
          }
      val device = selected.second
      job.device = device
      job.cancelPermission = permissions.await(device.deviceName) { granted ->
        if (active !== job) return@await
        if (granted && job.state.remainingMs() > 0L) write(job, device)
        else finish(job, ErrorCode.PRINT_FAILED, lost = false)
      }
    } catch (_: Exception) {
      finish(job, ErrorCode.PRINT_FAILED, lost = false)
    }
  }

  private fun write(job: Job, expected: UsbDevice) {
    // When the job state refuses to start, nothing is written and writing stays unset.
    if (!job.state.start()) return
    writing = job
    worker.execute {
      var error: ErrorCode? = null
      var exception = false
      try {
        // Time passes between posting and running, so the deadline and closed flag are checked
        // again here. The device is then looked up again by name, and its IDs must match the
        // selected device, so a different device re-attached under that name is refused.
        if (closed || job.state.remainingMs() <= 0L) fail(ErrorCode.PRINT_FAILED)
        val device = manager.deviceList[expected.deviceName] ?: fail(ErrorCode.PRINTER_NOT_FOUND)
        if (device.vendorId != expected.vendorId || device.productId != expected.productId ||
          !rules.recognizes(descriptor(device)) || !manager.hasPermission(device)
        ) {
          fail(ErrorCode.PRINT_FAILED)
        }
        send(
          device,
          PrintProtocol.decode(job.encoded) { Base64.decode(it, Base64.NO_WRAP) },
          beforeWrite = { !closed && job.state.beginWrite() },
          remaining = { if (closed) 0L else job.state.remainingMs() }
        )
      } catch (e: PrintFailure) {
        error = e.code
      } catch (_: Exception) {
        // Any exception other than a PrintFailure is reported as lost with a null error code.
        exception = true
      }
      handler.post {
        writing = null
        finish(job, error, lost = exception)
        // If the timeout already finished this job, finish returns early without pumping. This
        // call keeps the queue moving in that case.
        pump()
      }
    }
  }

  private fun send(device: UsbDevice, bytes: ByteArray, beforeWrite: () -> Boolean, remaining: () -> Long) {
    // Lists each interface's bulk OUT endpoint indices, and the rules pick which interface and
    // endpoint to use.
    val candidates = (0 until device.interfaceCount).map { index ->
      val usbInterface = device.getInterface(index)
      val endpoints = (0 until usbInterface.endpointCount)
        .filter { endpointIndex ->
          val endpoint = usbInterface.getEndpoint(endpointIndex)
          endpoint.type == UsbConstants.USB_ENDPOINT_XFER_BULK &&
            endpoint.direction == UsbConstants.USB_DIR_OUT
        }
      BulkOutInterface(index, usbInterface.interfaceClass, endpoints)
    }
    val target = rules.bulkOutTarget(descriptor(device), candidates) ?: fail(ErrorCode.PRINT_FAILED)
    val usbInterface = device.getInterface(target.interfaceIndex)
    val endpoint = usbInterface.getEndpoint(target.endpointIndex)
    val connection = manager.openDevice(device) ?: fail(ErrorCode.PRINT_FAILED)
    var claimed = false
    try {
      if (remaining() <= 0L) fail(ErrorCode.PRINT_FAILED)
      // force true asks Android to detach any kernel driver holding the interface.
      claimed = connection.claimInterface(usbInterface, true)
      if (!claimed) fail(ErrorCode.PRINT_FAILED)
      writePrintBytes(bytes, { buffer, offset, length, timeout ->
        connection.bulkTransfer(endpoint, buffer, offset, length, timeout)
      }, remaining, beforeWrite)
    } finally {
      // The interface is released only if it was claimed, and the connection is always closed.
      if (claimed) runCatching { connection.releaseInterface(usbInterface) }
      connection.close()
    }
  }

  private fun finish(job: Job, error: ErrorCode?, lost: Boolean = false) {
    // A null outcome stops here, so nothing is replied to, cleared or pumped.
    val outcome = job.state.finish(error, lost) ?: return
    job.timeout?.let(handler::removeCallbacks)
    job.cancelPermission?.invoke()
    queue.remove(job)
    if (active === job) active = null
    job.reply(outcome.error)
    pump()
  }

  fun cancelPrintJobs() {
    // The writing job is included. distinct avoids finishing twice when active and writing are the
    // same job.
    val pending = queue.toList() + listOfNotNull(active, writing)
    queue.clear()
    active = null
    pending.distinct().forEach { finish(it, null, lost = true) }
  }

  override fun close() {
    if (closed) return
    // Setting closed first makes print reject new jobs and pump start nothing while the jobs still
    // pending are cancelled.
    closed = true
    permissions.close()
    cancelPrintJobs()
    context.unregisterReceiver(permissionReceiver)
    context.unregisterReceiver(attachmentReceiver)
    // Interrupts the worker. A write already in progress also sees remaining drop to 0 through the
    // closed flag.
    worker.shutdownNow()
  }

  private fun descriptor(device: UsbDevice) =
    PrinterDevice(
      device.deviceName,
      device.vendorId,
      device.productId,
      runCatching { device.manufacturerName }.getOrNull(),
      runCatching { device.productName }.getOrNull(),
      device.deviceClass,
      (0 until device.interfaceCount).map { device.getInterface(it).interfaceClass }
    )

  private fun devices(): List<Pair<NamedPrinter, UsbDevice>> =
    manager.deviceList
      .let { found -> PrinterNames.list(found.values.map { descriptor(it) }, rules).mapNotNull { named -> found[named.key]?.let { named to it } } }

  private class Job(val name: String, val encoded: String, val reply: (ErrorCode?) -> Unit) {
    /**
     * Deadlines use elapsedRealtime, which only moves forward and keeps counting through sleep.
     */
    val state = PrintJobState { SystemClock.elapsedRealtime() }
    var timeout: Runnable? = null
    var device: UsbDevice? = null
    var cancelPermission: (() -> Unit)? = null
  }
}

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
