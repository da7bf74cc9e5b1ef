/*
 * Computes an HMAC-SHA256 over a 32-byte Base64 hash using a key held in the Android keystore, and
 * limits how often that can happen per boot. The stored boot count and attempt times are read from
 * private preferences, checked by PinMacPolicy.reserve, and written back with commit before the
 * key is touched. The whole call runs under one process-wide lock.
 */
package cl.dalbelor.till

import android.content.Context
import android.content.SharedPreferences
import android.os.SystemClock
import android.provider.Settings
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.KeyStore
import javax.crypto.KeyGenerator
import javax.crypto.Mac
import javax.crypto.SecretKey

class OfflinePinMac(context: Context) {
    private val app = context.applicationContext
    private val prefs = app.getSharedPreferences("offline_pin_rate_v1", Context.MODE_PRIVATE)

    /**
     * The lock lives in the companion object, so it is shared by every instance and the
     * read-reserve-write of the preferences never interleaves. Decode errors are thrown before the
     * try block, so they keep their BAD_REQUEST code.
     */
    fun mac(hash: String): String = synchronized(lock) {
        val bytes = PinMacPolicy.decode(hash, { Base64.decode(it, Base64.NO_WRAP) }, { Base64.encodeToString(it, Base64.NO_WRAP) })
        try {
            val hadBoot = prefs.contains("boot"); val hadAttempts = prefs.contains("attempts")
            // Having only one of the two keys is treated as corrupted storage.
            if (hadBoot != hadAttempts) fail(ErrorCode.FAILED)
            val storedBoot = if (hadBoot) prefs.getInt("boot", -1) else null
            val stored = prefs.getString("attempts", "") ?: fail(ErrorCode.FAILED)
            if (stored.length > 512) fail(ErrorCode.FAILED)
            // Attempts are stored as comma-joined elapsedRealtime millis, for example "1200,5300".
            // Any entry that does not parse fails the call.
            val attempts = if (stored.isEmpty()) emptyList() else stored.split(',').map { it.toLongOrNull() ?: fail(ErrorCode.FAILED) }
            // This is -1 when the setting is missing, and reserve then rejects it.
            val boot = Settings.Global.getInt(app.contentResolver, Settings.Global.BOOT_COUNT, -1)
            val next = PinMacPolicy.reserve(storedBoot, attempts, boot, SystemClock.elapsedRealtime())
            // The attempt is committed before any keystore work, so it counts even when the MAC
            // step fails afterwards.
            if (!prefs.edit().putInt("boot", boot).putString("attempts", next.joinToString(",")).commit()) fail(ErrorCode.FAILED)
            val keyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
            val key = if (keyStore.containsAlias(ALIAS)) keyStore.getKey(ALIAS, null) as? SecretKey ?: fail(ErrorCode.FAILED)
                else KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_HMAC_SHA256, "AndroidKeyStore").run {
                    init(KeyGenParameterSpec.Builder(ALIAS, KeyProperties.PURPOSE_SIGN).setDigests(KeyProperties.DIGEST_SHA256).setKeySize(256).setUserAuthenticationRequired(false).build())
                    generateKey()
                }
            // A hardware-backed keystore key never exposes its raw material
            if (key.encoded != null) fail(ErrorCode.FAILED)
            // Each PrintFailure is rethrown unchanged, and any other exception becomes FAILED. The
            // input bytes are zeroed in every case.
            val out = Mac.getInstance("HmacSHA256").run { init(key); doFinal(bytes) }
            Base64.encodeToString(out, Base64.NO_WRAP)
        } catch (e: PrintFailure) { throw e } catch (_: Exception) { fail(ErrorCode.FAILED) }
        finally { bytes.fill(0.toByte()) }
    }

    companion object {
        private const val ALIAS = "dalbelor.offline.pin.hmac.v1"
        private val lock = Any()
    }
}
