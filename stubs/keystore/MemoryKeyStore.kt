// Stand-in for a part of the phone's OS (stubs/, not part of the app): the "AndroidKeyStore" JCA provider,
// where the app's KeystoreCredentialStore keeps its key. Robolectric, the app's host here, has none.
package live.today.stub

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
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

/**
 * AES keys generated for a [KeyGenParameterSpec] and kept in memory under its alias, for as long as the
 * JVM runs: a restart of the app within it finds them again.
 */
class MemoryKeyStore : Provider("AndroidKeyStore", "1.0", "in-memory AndroidKeyStore (stand-in)") {
    val secrets = ConcurrentHashMap<String, Key>()

    init {
        putService(service("KeyStore", "AndroidKeyStore") { Store() })
        putService(service("KeyGenerator", "AES") { Generator() })
    }

    private fun service(type: String, algorithm: String, make: () -> Any) =
        object : Service(this, type, algorithm, "test.$type", null, null) {
            override fun newInstance(constructorParameter: Any?) = make()
        }

    private inner class Generator : KeyGeneratorSpi() {
        private var alias = ""
        private var bits = 256
        override fun engineInit(random: SecureRandom?) = Unit
        override fun engineInit(keysize: Int, random: SecureRandom?) { bits = keysize }
        override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            val spec = params as KeyGenParameterSpec
            alias = spec.keystoreAlias
            bits = spec.keySize
        }
        override fun engineGenerateKey(): SecretKey =
            SecretKeySpec(ByteArray(bits / 8).also { SecureRandom().nextBytes(it) }, "AES").also { secrets[alias] = it }
    }

    private inner class Store : KeyStoreSpi() {
        override fun engineGetKey(alias: String, password: CharArray?): Key? = secrets[alias]
        override fun engineContainsAlias(alias: String) = secrets.containsKey(alias)
        override fun engineDeleteEntry(alias: String) { secrets.remove(alias) }
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(secrets.keys.toList())
        override fun engineSize() = secrets.size
        override fun engineIsKeyEntry(alias: String) = secrets.containsKey(alias)
        override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit
        override fun engineStore(stream: OutputStream?, password: CharArray?) = Unit
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificate(alias: String): Certificate? = null
        override fun engineGetCreationDate(alias: String): Date? = null
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) { secrets[alias] = key }
        override fun engineSetKeyEntry(alias: String, key: ByteArray?, chain: Array<out Certificate>?) = throw UnsupportedOperationException()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate?) = throw UnsupportedOperationException()
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificateAlias(cert: Certificate?): String? = null
    }

    companion object {
        /** Registers a fresh, empty keystore in place of any earlier one. */
        fun install(): MemoryKeyStore {
            Security.removeProvider("AndroidKeyStore")
            return MemoryKeyStore().also { Security.addProvider(it) }
        }
    }
}
