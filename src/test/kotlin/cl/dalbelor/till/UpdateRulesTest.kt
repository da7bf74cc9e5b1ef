/*
 * Unit-checks the updater's rule classes on plain values: manifest parsing, archive verification
 * against the installed and downloaded identities, the one-day deferral, the challenge lease, the
 * busy and lock bookkeeping, session staging and the install flow. Refusals surface as
 * UpdateRejected, whose message names the rule that failed. The install flow is driven through a
 * recording InstallSteps fake.
 */
package cl.dalbelor.till

import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The updater's rules, on plain values and temp files. */
@RunWith(RobolectricTestRunner::class)
class UpdateRulesTest {
  private val file = File.createTempFile("update", ".apk").apply { writeText("apk"); deleteOnExit() }
  private val sha = "dd37c2d7274f7ea982cb83390c36918fee9ce8889073c44b68cdc00bdb8c3e04"
  private val installed = InstalledUpdateIdentity("android-till", "cl.dalbelor.till", "production", 6, setOf("c"))
  private val apk = ApkUpdateIdentity("android-till", "cl.dalbelor.till", "production", 7, "1.1.3", setOf("c"))
  private val notes = mapOf("zh" to listOf("快"), "es" to listOf("Rápido"))
  /**
   * The digest is given in upper case and versionCode as an Int. Parsing yields the lower-case
   * digest and 7L, as the parsing test checks.
   */
  private val fields = mapOf("product" to "android-till", "channel" to "production", "packageName" to "cl.dalbelor.till",
    "versionCode" to 7, "versionName" to "1.1.3", "url" to "https://u.example/a.apk", "sha256" to sha.uppercase(), "releaseNotes" to notes)
  private fun manifest(vararg change: Pair<String, Any?>) = UpdateManifest.parse(fields + change)
  /**
   * Null when run returns normally. Any exception other than UpdateRejected fails the test through
   * the cast rather than passing as a refusal.
   */
  private fun refusal(run: () -> Unit) = runCatching(run).exceptionOrNull()?.let { (it as UpdateRejected).message }

  @Test fun verificationRefusesAnythingButThisInstallsSignedUpdate() {
    val update = manifest()
    assertNull(refusal { UpdateVerification.archive(file, update, installed, apk) })
    assertEquals("sha256", refusal { UpdateVerification.archive(file, manifest("sha256" to "0".repeat(64)), installed, apk) })
    // A channel mismatch is refused as "package", and a differing versionName as "version" even
    // though the code matches.
    assertEquals("package", refusal { UpdateVerification.archive(file, update, installed, apk.copy(channel = "beta")) })
    assertEquals("version", refusal { UpdateVerification.archive(file, update, installed, apk.copy(versionName = "1.1.4")) })
    assertEquals("signer", refusal { UpdateVerification.archive(file, update, installed, apk.copy(certificates = setOf("d"))) })
    // Equal but empty signer sets are still refused, so a match needs at least one certificate.
    assertEquals("signer", refusal { UpdateVerification.archive(file, update, installed.copy(certificates = emptySet()), apk.copy(certificates = emptySet())) })
    assertTrue(UpdateVerification.isNewer(update, installed))
    assertFalse(UpdateVerification.isNewer(manifest("versionCode" to 6), installed))
    assertFalse(UpdateVerification.isNewer(manifest("product" to "android-scanner"), installed))
  }

  @Test fun manifestParsingRefusesWrongFields() {
    val update = manifest()
    assertEquals(listOf(7L, sha, listOf("Rápido")), listOf(update.versionCode, update.sha256, update.notes.lines("es")))
    assertEquals("https", refusal { manifest("url" to "http://u.example/a.apk") })
    assertEquals("sha256", refusal { manifest("sha256" to "abc") })
    assertEquals("versionCode", refusal { manifest("versionCode" to 0) })
    assertEquals("product", refusal { manifest("product" to null) })
    assertEquals("es", refusal { manifest("releaseNotes" to mapOf("zh" to listOf("快"))) })
  }

  @Test fun laterHidesOneVersionForOneDay() {
    val later = UpdateDeferral(7, "2025-01-02")
    assertTrue(later.suppress(7, "2025-01-02"))
    // Deferral matches only the same version code on the same day string.
    assertFalse(later.suppress(8, "2025-01-02") || later.suppress(7, "2025-01-03"))
  }

  @Test fun leaseHoldsOnlyTheAnsweredChallenge() {
    val lease = UpdateLease()
    lease.begin("a")
    // Before any answer, a null id is accepted, and a wrong id is neither accepted nor blocks
    // input. Accepting the begun id blocks input until navigation() hands it back and ends the
    // lease.
    assertTrue(lease.accepts(null) && !lease.accepts("b") && !lease.accept("b") && !lease.blocksInput())
    assertTrue(lease.accept("a") && lease.blocksInput())
    assertEquals("a", lease.navigation())
    assertFalse(lease.blocksInput() || lease.accepts("a"))
  }

  @Test fun safetyCountsUnknownPagesPrintsAndTheLockAsBusy() {
    val safety = UpdateSafety { 0 }
    assertTrue(safety.busy())
    safety.report(false)
    // The state starts busy until the page reports idle. A running print keeps it busy and stops
    // lockIfIdle, a held lock makes printStarted refuse, and after a navigation the page counts as
    // busy again.
    assertTrue(safety.printStarted() && safety.busy() && !safety.lockIfIdle())
    safety.printFinished()
    assertTrue(safety.lockIfIdle() && !safety.printStarted())
    safety.unlock(); safety.navigation()
    assertTrue(safety.busy())
  }

  @Test fun stagingAbandonsAllButHandedOffSessions() {
    val abandoned = mutableListOf<Int>()
    val staging = UpdateStaging { abandoned += it }
    assertTrue(staging.track(1) && staging.track(2) && staging.track(3))
    staging.handoff(2); staging.discard(3); staging.close()
    assertFalse(staging.track(4))
    // A discarded session is abandoned at once, and close abandons the tracked rest but not the
    // handed-off one. A session tracked after close is refused and abandoned immediately, giving
    // the order 3, 1, 4.
    assertEquals(listOf(3, 1, 4), abandoned)
  }

  @Test fun installFlowNeedsIdlePermissionAndAVerifiedFile() {
    val safety = UpdateSafety { 0 }
    val steps = object : InstallSteps {
      val done = mutableListOf<String>()
      var permitted = false
      var identity = apk
      override val installed = this@UpdateRulesTest.installed
      override fun canInstall() = permitted
      override fun guide() { done += "guide" }
      override fun freeze() { done += "freeze" }
      // Runs the task synchronously and reports a thrown failure as null.
      override fun background(task: () -> Int, done: (Int?) -> Unit) = done(runCatching(task).getOrNull())
      override fun identity(file: File) = identity
      override fun stage(file: File) = 5
      override fun commit(id: Int) { done += "commit $id" }
      override fun fail() { done += "fail" }
    }
    val flow = UpdateInstallFlow(safety, steps)
    assertEquals("busy", flow.installVerified(file, manifest()))
    safety.report(false)
    assertEquals("permission", flow.installVerified(file, manifest()))
    steps.permitted = true
    assertEquals("installing", flow.installVerified(file, manifest()))
    assertTrue(safety.installLocked)
    safety.unlock(); steps.identity = apk.copy(certificates = setOf("d"))
    assertEquals("installing", flow.installVerified(file, manifest()))
    // Missing permission only calls guide, and a verified file freezes and commits the staged id
    // 5. A wrong signer still answers "installing", then freezes, fails and drops the install
    // lock.
    assertEquals(listOf("guide", "freeze", "commit 5", "freeze", "fail"), steps.done)
    assertFalse(safety.installLocked)
  }
}
