/*
 * Exposes a hardware-backed P-256 signing key to the web layer through Capacitor. Callers check
 * biometric availability, create a key under an alias, check for it or delete it, and sign
 * challenges with it. createKey replaces any existing entry under the alias. It tries StrongBox
 * generation first, then the TEE, and returns the base64 public key. sign loads the private key,
 * initialises a Signature and passes it to BiometricPrompt as a CryptoObject. Only a successful
 * strong biometric lets the callback sign the challenge. Every outcome resolves or rejects the
 * call with a string code from the companion object.
 */
package com.bratalor.biometrickey

import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyInfo
import android.security.keystore.KeyPermanentlyInvalidatedException
import android.security.keystore.KeyProperties
import android.util.Base64
import android.util.Log

import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.fragment.app.FragmentActivity

import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin

import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.Signature
import java.security.spec.ECGenParameterSpec
import java.util.concurrent.Executor
import java.util.concurrent.Executors

/**
 * Biometric-wrapped hardware-bound signing-key plugin for Android.
 *
 * The P-256 private scalar lives in AndroidKeyStore (StrongBox where available).
 * Signing is gated behind a forced BIOMETRIC_STRONG BiometricPrompt via a
 * CryptoObject wrapping a user-auth-required KeyGenParameterSpec key.
 *
 * Biometric key hardening:
 *   - Key is invalidated on any biometric enrollment change
 *     (setInvalidatedByBiometricEnrollment(true)), forcing re-enrollment after
 *     fingerprint/face added or removed.
 *   - StrongBox is tried first; key generation falls back to the TEE when
 *     StrongBox is not available.
 *   - All errors surface as typed rejection codes.
 */
@CapacitorPlugin(name = "BiometricKey")
class BiometricKeyPlugin : Plugin() {

	/**
	 * BiometricPrompt delivers its callbacks on this single thread, so signing and call resolution
	 * run off the UI thread, one callback at a time.
	 */
	private val executor: Executor = Executors.newSingleThreadExecutor()

	// ── Availability ──────────────────────────────────────────────────────────

	@PluginMethod
	fun isSupported(call: PluginCall) {
		val out = JSObject()
		// A device that only has weak biometrics reports supported=false. Code and reason are
		// added only on failure, and the call always resolves rather than rejects.
		val status = canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG)
		val ok = status == BiometricManager.BIOMETRIC_SUCCESS
		out.put("supported", ok)
		if (!ok) out.put("code", codeForCanAuthenticate(status))
		if (!ok) out.put("reason", reasonForCanAuthenticate(status))
		call.resolve(out)
	}

	@PluginMethod
	fun hasStrongBiometry(call: PluginCall) {
		val status = canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG)
		val out = JSObject()
		val strong = status == BiometricManager.BIOMETRIC_SUCCESS
		out.put("strong", strong)
		if (!strong) {
			// This second query runs only after the strong check fails. For example, a device with
			// only a class-2 face sensor fails the strong check, passes the weak one, and gets the
			// code WEAK_ONLY.
			val weakStatus = canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK)
			// Report a weak-only biometric separately from an unavailable one.
			if (weakStatus == BiometricManager.BIOMETRIC_SUCCESS) {
				out.put("code", CODE_WEAK_ONLY)
			} else {
				out.put("code", codeForCanAuthenticate(status))
			}
			// The reason always comes from the strong status, even when the code is WEAK_ONLY.
			out.put("reason", reasonForCanAuthenticate(status))
		}
		call.resolve(out)
	}

	/**
	 * Exceptions from BiometricManager are logged and become BIOMETRIC_STATUS_UNKNOWN. That status
	 * maps to UNAVAILABLE and the generic reason, so availability checks never throw into the
	 * plugin methods.
	 */
	private fun canAuthenticate(authenticators: Int): Int = try {
		BiometricManager.from(context).canAuthenticate(authenticators)
	} catch (e: Exception) {
		Log.e(TAG, "canAuthenticate failed", e)
		BiometricManager.BIOMETRIC_STATUS_UNKNOWN
	}

	/**
	 * Missing hardware and temporarily unavailable hardware both map to NO_HARDWARE. UNSUPPORTED
	 * and unknown statuses both map to UNAVAILABLE, while reasonForCanAuthenticate still gives
	 * them different texts.
	 */
	private fun codeForCanAuthenticate(status: Int): String = when (status) {
		BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE,
		BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE -> CODE_NO_HARDWARE
		BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED -> CODE_NOT_ENROLLED
		BiometricManager.BIOMETRIC_ERROR_SECURITY_UPDATE_REQUIRED -> CODE_SECURITY_UPDATE_REQUIRED
		else -> CODE_UNAVAILABLE
	}

	private fun reasonForCanAuthenticate(status: Int): String = when (status) {
		BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE ->
			"This device has no biometric hardware."
		BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE ->
			"The biometric hardware is not available right now."
		BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED ->
			"No fingerprint or face is set up on this device."
		BiometricManager.BIOMETRIC_ERROR_SECURITY_UPDATE_REQUIRED ->
			"A security update is required before biometrics can be used."
		BiometricManager.BIOMETRIC_ERROR_UNSUPPORTED ->
			"Strong biometric authentication is not supported on this device."
		else -> "Strong biometric authentication is not available on this device."
	}

	// ── Key existence ─────────────────────────────────────────────────────────

	@PluginMethod
	fun hasKey(call: PluginCall) {
		// hasKey never rejects. A keystore failure resolves with exists=false plus an UNAVAILABLE
		// code, so callers must check the code to tell "no key" from "could not read".
		val alias = aliasFor(call)
		try {
			// A secret-key or certificate entry under the same alias counts as absent, because
			// only a PrivateKeyEntry passes loadPrivateKeyEntry.
			val exists = loadPrivateKeyEntry(alias) != null
			val out = JSObject()
			out.put("exists", exists)
			call.resolve(out)
		} catch (e: Exception) {
			Log.e(TAG, "hasKey failed for $alias", e)
			val out = JSObject()
			out.put("exists", false)
			out.put("code", CODE_UNAVAILABLE)
			out.put("reason", e.message ?: "The keystore could not be read.")
			call.resolve(out)
		}
	}

	// ── Create ────────────────────────────────────────────────────────────────

	@PluginMethod
	fun createKey(call: PluginCall) {
		val alias = aliasFor(call)
		// Don't attempt key generation when biometrics are not available.
		val status = canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG)
		if (status != BiometricManager.BIOMETRIC_SUCCESS) {
			call.reject(reasonForCanAuthenticate(status), codeForCanAuthenticate(status))
			return
		}
		// The old key is deleted before generation starts. If both attempts fail, nothing is left
		// under the alias and the previous key cannot be recovered.
		try {
			deleteAlias(alias) // re-enrollment replaces a prior key

			// Try StrongBox first; fall back to TEE.
			var publicKey = generateKeyPair(alias = alias, strongBox = true)
			if (publicKey == null) {
				publicKey = generateKeyPair(alias = alias, strongBox = false)
			}

			if (publicKey == null) {
				call.reject(
					"The device could not create a biometric key.",
					CODE_KEY_CREATION_FAILED
				)
				return
			}

			val out = JSObject()
			out.put("publicKey", publicKey)
			out.put("alias", alias)
			out.put("platform", "android")
			out.put("keyAlgo", "EC_P256")
			// This reads the stored key's security level back instead of inferring it from which
			// attempt succeeded. A TEE key also reports true, so true does not mean StrongBox.
			out.put("inHardware", isInsideSecureHardware(alias))
			call.resolve(out)
		} catch (e: Exception) {
			Log.e(TAG, "createKey failed for $alias", e)
			// Removes any partial entry after a failure. deleteAlias catches its own errors, so
			// the rejection below still happens.
			deleteAlias(alias)
			call.reject(
				e.message ?: "The device could not create a biometric key.",
				CODE_KEY_CREATION_FAILED,
				e
			)
		}
	}

	/**
	 * Generate one EC P-256 keypair in AndroidKeyStore.
	 *
	 * When strongBox=true: attempts StrongBox isolation (API 28+); returns null if
	 * StrongBox is unsupported or its key generation fails.
	 * When strongBox=false: generates in TEE (API 23+); failures are thrown.
	 *
	 * Returns base64-SPKI public key, or null if StrongBox could not be used.
	 */
	private fun generateKeyPair(alias: String, strongBox: Boolean): String? {
		// Both attempts build the same spec; setIsStrongBoxBacked is the only difference between
		// them.
		val builder = KeyGenParameterSpec.Builder(
			alias,
			KeyProperties.PURPOSE_SIGN
		)
			.setAlgorithmParameterSpec(ECGenParameterSpec(EC_CURVE))
			.setDigests(KeyProperties.DIGEST_SHA256)
			.setUserAuthenticationRequired(true)
			// Invalidate if the user adds or removes a fingerprint or face.
			// This is the key hardening that forces re-enrollment after biometric changes.
			.setInvalidatedByBiometricEnrollment(true)

		// Each signing needs a fresh biometric through a CryptoObject, and device credentials are
		// not accepted. This matches the prompt's BIOMETRIC_STRONG-only authenticator setting.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			// Require BIOMETRIC_STRONG specifically — not weak / Face Unlock.
			// API 30+ lets us express this explicitly.
			builder.setUserAuthenticationParameters(
				0, // timeout=0: per-operation
				KeyProperties.AUTH_BIOMETRIC_STRONG
			)
		} else {
			// API 23–29: duration -1 means per-operation authentication.
			builder.setUserAuthenticationValidityDurationSeconds(-1)
		}

		// Below API 28 this returns before any generator is created, so nothing was written and no
		// cleanup is needed.
		if (strongBox) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
				builder.setIsStrongBoxBacked(true)
			} else {
				// API < 28: StrongBox not supported; the caller falls back to the TEE.
				return null
			}
		}

		return try {
			val keyGen = KeyPairGenerator.getInstance(
				KeyProperties.KEY_ALGORITHM_EC,
				KEYSTORE_PROVIDER
			)
			keyGen.initialize(builder.build())
			val pair = keyGen.generateKeyPair()
			// The encoded public key is the DER X.509 SubjectPublicKeyInfo. NO_WRAP keeps the
			// base64 output on one line for JSON.
			Base64.encodeToString(pair.public.encoded, Base64.NO_WRAP)
		} catch (e: Exception) {
			if (strongBox) {
				// StrongBox generation failed. Fall back to TEE; setIsStrongBoxBacked
				// is the only delta, so the wrapping model is unchanged.
				Log.w(
					TAG,
					"StrongBox key generation failed (${e.javaClass.simpleName}), " +
						"retrying in the TEE",
					e
				)
				deleteAlias(alias) // clear any partial entry
				null
			} else {
				// A TEE failure reaches createKey's catch block, which deletes the alias and
				// rejects with KEY_CREATION_FAILED.
				throw e
			}
		}
	}

	// ── Delete ────────────────────────────────────────────────────────────────

	@PluginMethod
	fun deleteKey(call: PluginCall) {
		// deleted is false both when no entry existed and when deletion threw. The call always
		// resolves.
		val deleted = deleteAlias(aliasFor(call))
		val out = JSObject()
		out.put("deleted", deleted)
		call.resolve(out)
	}

	// ── Sign ──────────────────────────────────────────────────────────────────

	@PluginMethod
	fun sign(call: PluginCall) {
		val challenge = call.getString("challenge")
		// A missing or empty challenge is rejected before any keystore or UI work.
		if (challenge.isNullOrEmpty()) {
			call.reject("No challenge was given to sign.", CODE_INVALID_ARGUMENT)
			return
		}
		val alias = aliasFor(call)

		// Copying activity into a local lets the smart cast to FragmentActivity hold;
		// BiometricPrompt needs a FragmentActivity as its host.
		val activity = activity
		if (activity !is FragmentActivity) {
			call.reject(
				"The app is not in a state where it can show the biometric prompt.",
				CODE_NO_ACTIVITY
			)
			return
		}

		// initSign runs before the prompt, so an invalidated key is caught without showing UI. The
		// initialised Signature cannot sign until biometric authentication unlocks it.
		val signature = try {
			val entry = loadPrivateKeyEntry(alias)
			if (entry == null) {
				call.reject("There is no biometric key on this device.", CODE_NO_KEY)
				return
			}
			Signature.getInstance(SIGNATURE_ALGORITHM).apply {
				initSign(entry.privateKey)
			}
		} catch (e: KeyPermanentlyInvalidatedException) {
			Log.w(TAG, "Key $alias was invalidated by a biometric enrolment change", e)
			// The invalidated key is removed so that hasKey reports false and the caller knows to
			// run createKey again.
			deleteAlias(alias)
			call.reject(
				"Your biometrics changed on this device, so biometric sign-in must be set up again.",
				CODE_KEY_INVALIDATED,
				e
			)
			return
		} catch (e: Exception) {
			Log.e(TAG, "sign could not initialise for $alias", e)
			call.reject(
				e.message ?: "Biometric sign-in could not start.",
				CODE_SIGN_FAILED,
				e
			)
			return
		}

		// The negative button text is mandatory when device credentials are not allowed. With
		// confirmation not required, a passive biometric such as face completes without an extra
		// tap.
		val info = BiometricPrompt.PromptInfo.Builder()
			.setTitle(call.getString("title") ?: "Sign in")
			.setSubtitle(call.getString("subtitle") ?: "Confirm it is you to sign in")
			.setDescription(call.getString("reason") ?: "")
			.setNegativeButtonText(call.getString("cancelTitle") ?: "Use PIN instead")
			.setConfirmationRequired(false)
			.setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG)
			.build()

		// The prompt is built and shown on the main thread. Its callbacks then arrive on the
		// executor.
		activity.runOnUiThread {
			try {
				val prompt = BiometricPrompt(
					activity,
					executor,
					object : BiometricPrompt.AuthenticationCallback() {

						override fun onAuthenticationSucceeded(
							result: BiometricPrompt.AuthenticationResult
						) {
							try {
								// This is the same Signature passed to authenticate, now
								// authorised for a single operation.
								val signed = result.cryptoObject?.signature
								if (signed == null) {
									call.reject(
										"The biometric prompt did not release the key.",
										CODE_SIGN_FAILED
									)
									return
								}
								// The challenge string is signed as its raw US-ASCII bytes; it is
								// not decoded first. For example, "abc" hashes the bytes 0x61 0x62
								// 0x63 with SHA-256. The verifier must use the same bytes and the
								// SPKI public key, and expect a DER ECDSA (r, s) sequence.
								signed.update(challenge.toByteArray(Charsets.US_ASCII))
								val der = signed.sign()
								call.resolve(JSObject().apply {
									put("signature", Base64.encodeToString(der, Base64.NO_WRAP))
								})
							} catch (e: KeyPermanentlyInvalidatedException) {
								Log.w(TAG, "Key $alias invalidated during signing", e)
								deleteAlias(alias)
								call.reject(
									"Your biometrics changed on this device, so biometric sign-in must be set up again.",
									CODE_KEY_INVALIDATED,
									e
								)
							} catch (e: Exception) {
								Log.e(TAG, "Signing failed for $alias", e)
								call.reject(
									e.message ?: "Signing failed.",
									CODE_SIGN_FAILED,
									e
								)
							}
						}

						override fun onAuthenticationFailed() {
							// A wrong biometric is retryable; the prompt stays open. Not an
							// error -- keep listening rather than rejecting.
							Log.d(TAG, "Biometric attempt did not match")
						}

						override fun onAuthenticationError(
							errorCode: Int,
							errString: CharSequence
						) {
							// For example, tapping the negative button gives
							// ERROR_NEGATIVE_BUTTON, which becomes USER_CANCELLED. The message is
							// the platform's errString. Any unlisted error, such as a timeout,
							// becomes AUTH_FAILED.
							val code = when (errorCode) {
								BiometricPrompt.ERROR_NEGATIVE_BUTTON,
								BiometricPrompt.ERROR_CANCELED,
								BiometricPrompt.ERROR_USER_CANCELED -> CODE_USER_CANCELLED
								BiometricPrompt.ERROR_NO_BIOMETRICS -> CODE_NOT_ENROLLED
								BiometricPrompt.ERROR_LOCKOUT -> CODE_LOCKED_OUT
								BiometricPrompt.ERROR_LOCKOUT_PERMANENT -> CODE_LOCKED_OUT_PERMANENT
								BiometricPrompt.ERROR_HW_UNAVAILABLE,
								BiometricPrompt.ERROR_HW_NOT_PRESENT -> CODE_NO_HARDWARE
								else -> CODE_AUTH_FAILED
							}
							call.reject(errString.toString(), code)
						}
					}
				)
				// The success and error callbacks each settle the call once.
				// onAuthenticationFailed settles nothing, so the call stays pending until one of
				// the other two runs.
				prompt.authenticate(
					info,
					BiometricPrompt.CryptoObject(signature)
				)
			} catch (e: Exception) {
				// Failures while building or showing the prompt are caught here on the UI thread
				// and reported as SIGN_FAILED.
				Log.e(TAG, "Could not show the biometric prompt", e)
				call.reject(
					e.message ?: "The biometric prompt could not be shown.",
					CODE_SIGN_FAILED,
					e
				)
			}
		}
	}

	// ── Keystore helpers ──────────────────────────────────────────────────────

	private fun aliasFor(call: PluginCall): String =
		call.getString("alias")?.takeIf { it.isNotBlank() } ?: DEFAULT_ALIAS

	/**
	 * Every helper gets a freshly loaded AndroidKeyStore instance, and no keystore state is cached
	 * between calls. load(null) is required before the store can be used.
	 */
	private fun keyStore(): KeyStore =
		KeyStore.getInstance(KEYSTORE_PROVIDER).apply { load(null) }

	private fun loadPrivateKeyEntry(alias: String): KeyStore.PrivateKeyEntry? {
		val ks = keyStore()
		if (!ks.containsAlias(alias)) return null
		// No protection parameter is passed. An entry of another type under the alias casts to
		// null rather than throwing.
		return ks.getEntry(alias, null) as? KeyStore.PrivateKeyEntry
	}

	private fun deleteAlias(alias: String): Boolean {
		return try {
			val ks = keyStore()
			// This return leaves the whole function with false when there is nothing to delete.
			if (!ks.containsAlias(alias)) return false
			ks.deleteEntry(alias)
			true
		} catch (e: Exception) {
			Log.e(TAG, "Could not delete key $alias", e)
			false
		}
	}

	/**
	 * On API 31 and above, any level other than SOFTWARE counts, whether TEE or StrongBox. Older
	 * versions use isInsideSecureHardware. Any exception yields false, so false can also mean the
	 * level is unknown.
	 */
	private fun isInsideSecureHardware(alias: String): Boolean {
		return try {
			val entry = loadPrivateKeyEntry(alias) ?: return false
			@Suppress("DEPRECATION")
			val keyInfo = KeyFactory.getInstance(
				entry.privateKey.algorithm,
				KEYSTORE_PROVIDER
			).getKeySpec(entry.privateKey, KeyInfo::class.java)
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
				keyInfo.securityLevel != KeyProperties.SECURITY_LEVEL_SOFTWARE
			} else {
				@Suppress("DEPRECATION")
				keyInfo.isInsideSecureHardware
			}
		} catch (e: Exception) {
			Log.w(TAG, "Could not read the security level of $alias", e)
			false
		}
	}

	/**
	 * The code strings are returned to the web layer, so changing one changes what callers
	 * receive.
	 */
	companion object {
		private const val TAG = "BiometricKey"

		private const val KEYSTORE_PROVIDER = "AndroidKeyStore"
		/**
		 * Used whenever the alias is missing or blank, including whitespace-only. Changing this
		 * value means hasKey and sign stop finding keys created under the old one.
		 */
		private const val DEFAULT_ALIAS = "bratalor_biometric_login_key_v1"
		/**
		 * This must stay in line with setDigests(SHA256), the only digest the key is generated to
		 * permit.
		 */
		private const val SIGNATURE_ALGORITHM = "SHA256withECDSA"
		private const val EC_CURVE = "secp256r1"

		private const val CODE_SECURITY_UPDATE_REQUIRED = "SECURITY_UPDATE_REQUIRED"
		private const val CODE_WEAK_ONLY = "WEAK_ONLY"
		private const val CODE_LOCKED_OUT_PERMANENT = "LOCKED_OUT_PERMANENT"
		private const val CODE_KEY_INVALIDATED = "KEY_INVALIDATED"
		private const val CODE_NOT_ENROLLED = "NOT_ENROLLED"
		private const val CODE_NO_HARDWARE = "NO_HARDWARE"
		private const val CODE_KEY_CREATION_FAILED = "KEY_CREATION_FAILED"
		private const val CODE_USER_CANCELLED = "USER_CANCELLED"
		private const val CODE_AUTH_FAILED = "AUTH_FAILED"
		private const val CODE_NO_KEY = "NO_KEY"
		private const val CODE_LOCKED_OUT = "LOCKED_OUT"
		private const val CODE_UNAVAILABLE = "UNAVAILABLE"
		private const val CODE_INVALID_ARGUMENT = "INVALID_ARGUMENT"
		private const val CODE_SIGN_FAILED = "SIGN_FAILED"
		private const val CODE_NO_ACTIVITY = "NO_ACTIVITY"
	}
}
