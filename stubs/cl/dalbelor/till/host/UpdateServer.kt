/*
 * Stand-in for the vendor's update server (www.till-vendor.example, which the build's hosts file makes
 * 127.0.0.1): HTTPS on 127.0.0.1:443 with the build-made server key, serving a published manifest at
 * BuildConfig.UPDATE_MANIFEST_URL's path and the build-made next-version APK (1.1.3, code 7). Also stands
 * in for what a device knows and Robolectric lacks: the installed app's signer (the build's signing key),
 * and the two shadows that let getPackageArchiveInfo read an APK's signature (named in
 * robolectric.properties).
 */
package cl.dalbelor.till.host

import android.content.pm.Signature
import android.content.pm.SigningInfo
import cl.dalbelor.till.BuildConfig
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.io.FileDescriptor
import java.io.FileInputStream
import java.net.InetSocketAddress
import java.net.URI
import java.nio.ByteBuffer
import java.security.KeyStore
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONObject
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.ClassName
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowSigningInfo
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

object UpdateServer {
  private val dir = File(System.getProperty("update.dir"))
  /** The build-made 1.1.3 APK. */
  val apk = File(dir, "till-1.1.3.apk")
  const val APK_PATH = "/downloads/updates/production/android-till-1.1.3.apk"
  private val files = ConcurrentHashMap<String, ByteArray>()
  private var server: HttpsServer? = null

  private fun keys(name: String): KeyStore = KeyStore.getInstance("PKCS12").apply {
    File(dir, name).inputStream().use { load(it, System.getProperty("javax.net.ssl.trustStorePassword").toCharArray()) }
  }

  fun start() {
    if (server != null) return
    val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
      .apply { init(keys("server.p12"), System.getProperty("javax.net.ssl.trustStorePassword").toCharArray()) }
    val tls = SSLContext.getInstance("TLS").apply { init(keys.keyManagers, null, null) }
    server = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0).apply {
      httpsConfigurator = HttpsConfigurator(tls)
      createContext("/") { exchange ->
        val body = files[exchange.requestURI.path]
        exchange.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
        body?.let(exchange.responseBody::write)
        exchange.close()
      }
      start()
    }
  }

  fun stop() {
    server?.stop(0)
    server = null
    files.clear()
  }

  /** Serves [apkBytes] and a manifest announcing them; sha256 is theirs unless given. */
  fun publish(versionCode: Long = 7, versionName: String = "1.1.3", apkBytes: ByteArray = apk.readBytes(), sha256: String = sha256(apkBytes)) {
    files[APK_PATH] = apkBytes
    files[URI(BuildConfig.UPDATE_MANIFEST_URL).path] = JSONObject(mapOf(
      "product" to "android-till", "channel" to "production", "packageName" to "cl.dalbelor.till",
      "versionCode" to versionCode, "versionName" to versionName, "url" to "https://www.till-vendor.example$APK_PATH",
      "sha256" to sha256, "releaseNotes" to mapOf("zh" to listOf("打印更快"), "es" to listOf("Impresión más rápida")),
    )).toString().toByteArray()
  }

  fun sha256(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

  /** The installed app, as a device has it, is signed by the build's signing key. */
  fun signInstalledApp() {
    val pm = RuntimeEnvironment.getApplication().packageManager
    val signer = Signature(keys("signer.p12").getCertificate("signer").encoded)
    shadowOf(pm).getInternalMutablePackageInfo(BuildConfig.APPLICATION_ID).signingInfo =
      SigningInfo().also { shadowOf(it).setSignatures(arrayOf(signer)) }
  }
}

/** Feeds the APK verifier's digester from a FileChannel; the real one maps memory Robolectric lacks. */
@Implements(className = "android.util.apk.MemoryMappedFileDataSource", isInAndroidSdk = false)
class ApkFileSource {
  @RealObject private lateinit var real: Any

  @Implementation
  protected fun feedIntoDataDigester(@ClassName("android.util.apk.DataDigester") digester: Any, offset: Long, size: Int) {
    val buffer = ByteBuffer.allocate(size)
    val channel = FileInputStream(ReflectionHelpers.getField<FileDescriptor>(real, "mFd")).channel
    val start = ReflectionHelpers.getField<Long>(real, "mFilePosition") + offset
    while (buffer.hasRemaining() && channel.read(buffer, start + buffer.position()) >= 0) Unit
    buffer.flip()
    ReflectionHelpers.callInstanceMethod<Any>(digester, "consume", ClassParameter.from(ByteBuffer::class.java, buffer))
  }
}

/** Signers of a real APK signature (getPackageArchiveInfo), or those the host set. */
@Implements(SigningInfo::class)
class ApkSigningInfo : ShadowSigningInfo() {
  @RealObject private lateinit var real: SigningInfo

  @Implementation
  override fun getApkContentsSigners(): Array<Signature>? = super.getApkContentsSigners() ?: real.signingDetails?.signatures
}
