/*
 * Keeps queued keys in insertion order, each with its own token and the callbacks waiting on it.
 * pump starts a request only while no token is active. complete and detached settle an entry,
 * notify its waiters and move on to the next key. close denies everything left, after which calls
 * do nothing or deny at once.
 */
package cl.dalbelor.till

/**
 * Requests Android USB permissions one device at a time, in the order they were queued.
 */
class UsbPermissionQueue(
  private val hasPermission: (String) -> Boolean,
  private val request: (String, Int) -> Unit,
  private val cancelRequest: (Int) -> Unit,
) : AutoCloseable {
  private class Pending(val key: String, val token: Int) {
    val waiters = linkedMapOf<Int, (Boolean) -> Unit>()
  }

  private val pending = linkedMapOf<String, Pending>()
  private var activeToken: Int? = null
  private var nextToken = 0
  private var nextWaiter = 0
  private var closed = false

  fun preflight(keys: List<String>) {
    if (closed) return
    keys.forEach {
      // Keys already granted settle any queued entry as granted. New keys without permission are
      // queued with no waiters.
      if (hasPermission(it)) pending[it]?.let { item -> resolve(item, true) }
      else if (pending[it] == null) pending[it] = Pending(it, ++nextToken)
    }
    pump()
  }

  fun await(key: String, callback: (Boolean) -> Unit): () -> Unit {
    if (closed) {
      callback(false)
      return {}
    }
    if (hasPermission(key)) {
      callback(true)
      return {}
    }
    val item = pending.getOrPut(key) { Pending(key, ++nextToken) }
    val waiter = ++nextWaiter
    item.waiters[waiter] = callback
    pump()
    // The returned function removes only this callback; the entry stays queued.
    return { item.waiters.remove(waiter) }
  }

  fun complete(token: Int) {
    val item = pending.values.firstOrNull { it.token == token } ?: return
    // Tokens that are stale or not active are ignored. The grant is reread through hasPermission
    // rather than passed in.
    if (activeToken != token) return
    resolve(item, hasPermission(item.key))
    pump()
  }

  fun detached(key: String) {
    pending[key]?.let { resolve(it, false) }
    pump()
  }

  private fun resolve(item: Pending, granted: Boolean) {
    // The identity check turns a second resolve of an already settled entry into a no-op.
    if (pending[item.key] !== item) return
    pending.remove(item.key)
    if (activeToken == item.token) {
      activeToken = null
      cancelRequest(item.token)
    }
    val waiters = item.waiters.values.toList()
    item.waiters.clear()
    waiters.forEach { it(granted) }
  }

  @Suppress("TooGenericExceptionCaught")
  private fun pump() {
    while (!closed && activeToken == null && pending.isNotEmpty()) {
      val item = pending.values.first()
      if (hasPermission(item.key)) {
        resolve(item, true)
        continue
      }
      activeToken = item.token
      try {
        request(item.key, item.token)
      } catch (_: Exception) {
        // A request that fails to start counts as denied.
        resolve(item, false)
      }
    }
  }

  override fun close() {
    // The flag is set first so that pump cannot start new requests while entries are being denied.
    closed = true
    pending.values.toList().forEach { resolve(it, false) }
  }
}
