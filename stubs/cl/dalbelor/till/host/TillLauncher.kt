/*
 * The launcher: starts the update server stand-in with 1.1.3 published, then the real TillActivity under
 * Robolectric through TillHost, waits for the start's update check and plays a page file.
 * Run: mvn -q test -Dtest=TillLauncher -Dpage=stubs/sample-page.jsonl
 * Each line of the page file is one of:
 *   {"id":..., "op":...}          a message that window.DalbelorNative.postMessage sends from the origin
 *   from <origin> {...}           the same message from another origin
 *   back                          the person presses Back
 *   # ...                         a comment
 * It prints each reply, the bytes that reached the printer and, at the end, the screen's texts.
 */
package cl.dalbelor.till.host

import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TillLauncher {
  @Test
  fun launch() {
    UpdateServer.start()
    UpdateServer.publish()
    val host = TillHost.start()
    println("started ${host.activity.javaClass.simpleName}, page ${host.webView.url}")
    host.await { host.updater.state != "checking" }
    println("update check: ${host.updater.state}")
    File(System.getProperty("page")).readLines().map(String::trim).filter { it.isNotEmpty() && !it.startsWith("#") }.forEach { line ->
      println("page> $line")
      when {
        line == "back" -> host.pressBack()
        line.startsWith("from ") -> line.removePrefix("from ").split(" ", limit = 2).let { (origin, text) ->
          host.post(text, origin, timeoutMs = 1_000).forEach { println("app> $it") }
        }
        else -> host.post(line).forEach { println("app> $it") }
      }
      host.settle(replies = 0, timeoutMs = 0)
      PrinterConnection.take().takeIf { it.isNotEmpty() }?.let { println("printer> ${String(it, Charsets.ISO_8859_1)}") }
    }
    println("screen>")
    host.screen().forEach { println("  $it") }
    host.controller.pause().stop().destroy()
    UpdateServer.stop()
  }
}
