/*
 * Stand-in for the device's hardware keystore, the "AndroidKeyStore" provider that Robolectric lacks.
 * KeyGenerator "HmacSHA256" makes a key for the KeyGenParameterSpec's alias; the key is kept by
 * alias and never shows its material (getEncoded() is null). Mac "HmacSHA256" computes the real
 * HMAC-SHA256 with such a key.
 */
package cl.dalbelor.till.host

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import javax.crypto.KeyGeneratorSpi
import javax.crypto.Mac
import javax.crypto.MacSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

class AndroidKeyStoreStandIn : Provider("AndroidKeyStore", "1.0", "hardware keystore stand-in") {
  init {
    put("KeyStore.AndroidKeyStore", Store::class.java.name)
    put("KeyGenerator.HmacSHA256", Generator::class.java.name)
    put("Mac.HmacSHA256", Hmac::class.java.name)
    put("Mac.HmacSHA256 SupportedKeyClasses", HardwareKey::class.java.name)
  }

  class HardwareKey internal constructor(internal val material: ByteArray) : SecretKey {
    override fun getAlgorithm() = "HmacSHA256"
    override fun getFormat(): String? = null
    override fun getEncoded(): ByteArray? = null
  }

  class Store : KeyStoreSpi() {
    override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]
    override fun engineContainsAlias(alias: String) = keys.containsKey(alias)
    override fun engineIsKeyEntry(alias: String) = keys.containsKey(alias)
    override fun engineAliases() = Collections.enumeration(keys.keys.toList())
    override fun engineSize() = keys.size
    override fun engineDeleteEntry(alias: String) { keys.remove(alias) }
    override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit
    override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
    override fun engineGetCertificate(alias: String): Certificate? = null
    override fun engineGetCreationDate(alias: String): Date? = null
    override fun engineIsCertificateEntry(alias: String) = false
    override fun engineGetCertificateAlias(cert: Certificate): String? = null
    override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<Certificate>?) =
      throw UnsupportedOperationException()
    override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<Certificate>?) = throw UnsupportedOperationException()
    override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
    override fun engineStore(stream: OutputStream?, password: CharArray?) = throw UnsupportedOperationException()
  }

  class Generator : KeyGeneratorSpi() {
    private var alias: String? = null

    override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom?) {
      alias = (params as KeyGenParameterSpec).keystoreAlias
    }
    override fun engineInit(random: SecureRandom?) = throw IllegalStateException("a KeyGenParameterSpec is required")
    override fun engineInit(keysize: Int, random: SecureRandom?) = throw IllegalStateException("a KeyGenParameterSpec is required")
    /**
     * Only the alias is taken from the spec. The key is always 32 random bytes, and its purposes
     * and size are not enforced, unlike the device keystore, which honours them.
     */
    override fun engineGenerateKey(): SecretKey {
      val key = HardwareKey(ByteArray(32).also(SecureRandom()::nextBytes))
      keys[checkNotNull(alias)] = key
      return key
    }
  }

  class Hmac : MacSpi() {
    private val mac = Mac.getInstance("HmacSHA256", "SunJCE")

    override fun engineInit(key: Key, params: AlgorithmParameterSpec?) =
      mac.init(SecretKeySpec((key as HardwareKey).material, "HmacSHA256"))
    override fun engineGetMacLength() = mac.macLength
    override fun engineUpdate(input: Byte) = mac.update(input)
    override fun engineUpdate(input: ByteArray, offset: Int, len: Int) = mac.update(input, offset, len)
    override fun engineDoFinal(): ByteArray = mac.doFinal()
    override fun engineReset() = mac.reset()
  }

  companion object {
    /**
     * Keys live only in this in-memory map and are lost with the process, unlike the device
     * keystore, which keeps them across restarts.
     */
    private val keys = Collections.synchronizedMap(mutableMapOf<String, HardwareKey>())

    /** Puts this sandbox's provider in place of any earlier one. */
    fun install() {
      Security.removeProvider("AndroidKeyStore")
      Security.addProvider(AndroidKeyStoreStandIn())
    }
  }
}
