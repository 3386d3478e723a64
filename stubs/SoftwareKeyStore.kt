/*
 * Stand-in for the phone's AndroidKeyStore, which Robolectric lacks. A java.security.Provider named
 * "AndroidKeyStore" that keeps key pairs in memory, shared in the process, and makes them in
 * software with the first EC generator installed before it: Conscrypt's, which Robolectric puts
 * ahead of the JDK's (SunEC finds no curve parameters behind it), or else the JDK's own. It has no
 * StrongBox, so a StrongBox-backed spec is refused, and no KeyFactory, so nothing reads as inside
 * secure hardware.
 */
package stubs

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.StrongBoxUnavailableException

import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyPairGeneratorSpi
import java.security.KeyStore
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.PublicKey
import java.security.SecureRandom
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap

class SoftwareKeyStore : Provider("AndroidKeyStore", "1.0", "In-memory software stand-in for AndroidKeyStore") {

	init {
		put("KeyStore.AndroidKeyStore", Store::class.java.name)
		put("KeyPairGenerator.EC", EcGenerator::class.java.name)
	}

	/** The keystore: alias to private key entry, one map for the whole process. */
	class Store : KeyStoreSpi() {
		override fun engineLoad(stream: InputStream?, password: CharArray?) {}
		override fun engineContainsAlias(alias: String): Boolean = entries.containsKey(alias)
		override fun engineGetEntry(alias: String, protParam: KeyStore.ProtectionParameter?): KeyStore.Entry? =
			entries[alias]
		override fun engineDeleteEntry(alias: String) {
			entries.remove(alias)
		}
		override fun engineAliases(): Enumeration<String> = refuse()
		override fun engineSize(): Int = refuse()
		override fun engineIsKeyEntry(alias: String): Boolean = refuse()
		override fun engineIsCertificateEntry(alias: String): Boolean = refuse()
		override fun engineGetKey(alias: String, password: CharArray?): Key = refuse()
		override fun engineGetCertificateChain(alias: String): Array<Certificate> = refuse()
		override fun engineGetCertificate(alias: String): Certificate = refuse()
		override fun engineGetCreationDate(alias: String): Date = refuse()
		override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<Certificate>?) =
			refuse()
		override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<Certificate>?) = refuse()
		override fun engineSetCertificateEntry(alias: String, cert: Certificate) = refuse()
		override fun engineGetCertificateAlias(cert: Certificate): String = refuse()
		override fun engineStore(stream: OutputStream?, password: CharArray?) = refuse()
	}

	/** Makes a P-256 pair for a KeyGenParameterSpec and stores it under the spec's alias. */
	class EcGenerator : KeyPairGeneratorSpi() {
		private var spec: KeyGenParameterSpec? = null

		override fun initialize(params: AlgorithmParameterSpec, random: SecureRandom?) {
			spec = params as KeyGenParameterSpec
		}

		override fun initialize(keysize: Int, random: SecureRandom?) = refuse()

		override fun generateKeyPair(): KeyPair {
			val spec = checkNotNull(spec) { "The generator was not initialised." }
			if (spec.isStrongBoxBacked) throw StrongBoxUnavailableException()
			val pair = KeyPairGenerator.getInstance("EC").apply {
				initialize(spec.algorithmParameterSpec)
			}.generateKeyPair()
			entries[spec.keystoreAlias] =
				KeyStore.PrivateKeyEntry(pair.private, arrayOf(PublicKeyCertificate(pair.public)))
			return pair
		}
	}

	/** The one certificate of a chain: it only carries the public key. */
	class PublicKeyCertificate(private val key: PublicKey) : Certificate("X.509") {
		override fun getPublicKey(): PublicKey = key
		override fun getEncoded(): ByteArray = key.encoded
		override fun verify(key: PublicKey) = refuse()
		override fun verify(key: PublicKey, sigProvider: String) = refuse()
		override fun toString(): String = "Software certificate of $key"
	}

	companion object {
		private val entries = ConcurrentHashMap<String, KeyStore.PrivateKeyEntry>()

		private fun refuse(): Nothing =
			throw UnsupportedOperationException("The software keystore does not offer this.")
	}
}
