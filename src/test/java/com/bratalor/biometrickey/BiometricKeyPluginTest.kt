/*
 * Runs the BiometricKey plugin end to end inside a Robolectric-hosted Capacitor bridge, with stub
 * providers standing in for the keystore and the biometric sensor. Each call is posted as JSON to
 * the bridge's JavaScript interface, and the main looper is idled until the last evaluated script
 * carries a reply with the same callback id. Signing takes one more step: once the prompt shows,
 * the stub sensor must be touched or failed. Sensor state is reset before each test, but stored
 * keys live in a process-wide map, and each test uses its own aliases.
 */
package com.bratalor.biometrickey

import android.content.pm.PackageInfo
import android.hardware.biometrics.BiometricManager.Authenticators
import android.hardware.biometrics.BiometricPrompt
import android.os.Looper
import android.util.Base64
import android.webkit.WebView

import com.getcapacitor.MessageHandler

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowWebView

import stubs.BiometricSensor
import stubs.SoftwareKeyStore

import java.security.KeyFactory
import java.security.PublicKey
import java.security.Security
import java.security.Signature
import java.security.interfaces.ECPublicKey
import java.security.spec.X509EncodedKeySpec

@RunWith(RobolectricTestRunner::class)
class BiometricKeyPluginTest {

	private lateinit var webView: WebView
	private lateinit var androidBridge: MessageHandler
	/**
	 * Pre-incremented in send, so the first id is "1" and every call gets a new id that answer can
	 * match replies against.
	 */
	private var lastCallbackId = 0

	@Before
	fun setUp() {
		// Adding a provider whose name is already installed does nothing, so running this before
		// every test leaves one stub keystore.
		Security.addProvider(SoftwareKeyStore())
		BiometricSensor.reset()
		// Gives the shadow WebView a package and version to report when code asks for the current
		// WebView package.
		ShadowWebView.setCurrentWebViewPackage(PackageInfo().apply {
			packageName = "com.google.android.webview"
			versionName = "120.0.0"
		})
		val activity = Robolectric.buildActivity(HostActivity::class.java).setup().get()
		webView = activity.bridge.webView
		// Capacitor registers this handler under "androidBridge"; posting to it is the same path
		// the web layer's messages take.
		androidBridge = shadowOf(webView).getJavascriptInterface("androidBridge") as MessageHandler
	}

	/** Posts a call as the web layer does and returns its callback id. */
	private fun send(method: String, options: JSONObject = JSONObject()): String {
		val callbackId = (++lastCallbackId).toString()
		androidBridge.postMessage(JSONObject()
			.put("type", "message")
			.put("callbackId", callbackId)
			.put("pluginId", "BiometricKey")
			.put("methodName", method)
			.put("options", options)
			.toString())
		return callbackId
	}

	/** Runs the main looper until the call's answer reaches the web layer. */
	private fun answer(callbackId: String): JSONObject {
		var answer: JSONObject? = null
		idleUntil {
			// Replies arrive as scripts of the form window.Capacitor.fromNative({...}), so
			// stripping the wrapper leaves the JSON. Scripts that fail to parse, or replies for
			// other ids, give null and the loop keeps idling.
			val script = shadowOf(webView).lastEvaluatedJavascript ?: ""
			val json = script.removePrefix("window.Capacitor.fromNative(").removeSuffix(")")
			answer = runCatching { JSONObject(json) }.getOrNull()
				?.takeIf { it.getString("callbackId") == callbackId }
			answer != null
		}
		// Cannot be null here, because idleUntil returns only once answer is set and otherwise
		// throws.
		return answer!!
	}

	private fun call(method: String, options: JSONObject = JSONObject()): JSONObject = answer(send(method, options))

	private fun idleUntil(done: () -> Boolean) {
		// Gives up after ten seconds, with check throwing IllegalStateException("Timed out"). The
		// 5 ms sleep gives executor threads time to post results back to the looper.
		val deadline = System.currentTimeMillis() + 10_000
		while (true) {
			shadowOf(Looper.getMainLooper()).idle()
			if (done()) return
			check(System.currentTimeMillis() < deadline) { "Timed out" }
			Thread.sleep(5)
		}
	}

	/** Signs, and once the prompt shows, lets the finger act on the sensor. */
	private fun sign(options: JSONObject, finger: () -> Unit): JSONObject {
		val callbackId = send("sign", options)
		// touch and fail throw until the plugin has called authenticate, so the first successful
		// run of the finger means the prompt was showing and has now ended.
		idleUntil { runCatching(finger).isSuccess }
		return answer(callbackId)
	}

	private fun options(vararg pairs: Pair<String, String>) = JSONObject(mapOf(*pairs))

	private fun resolved(answer: JSONObject): JSONObject {
		// The whole answer is the assertion message, so a failed check shows the rejection's code
		// and message.
		assertTrue(answer.toString(), answer.getBoolean("success"))
		return answer.getJSONObject("data")
	}

	private fun rejected(answer: JSONObject): JSONObject {
		assertFalse(answer.toString(), answer.getBoolean("success"))
		return answer.getJSONObject("error")
	}

	private fun exists(alias: JSONObject) = resolved(call("hasKey", alias)).getBoolean("exists")

	/**
	 * The public key comes back as base64 of an X.509 SubjectPublicKeyInfo encoding.
	 */
	private fun publicKey(created: JSONObject): PublicKey = KeyFactory.getInstance("EC")
		.generatePublic(X509EncodedKeySpec(Base64.decode(created.getString("publicKey"), Base64.DEFAULT)))

	/** Whether the DER signature that sign resolved with checks out over the challenge's bytes. */
	private fun verifies(publicKey: PublicKey, challenge: String, signed: JSONObject): Boolean =
		Signature.getInstance("SHA256withECDSA").run {
			initVerify(publicKey)
			update(challenge.toByteArray())
			verify(Base64.decode(signed.getString("signature"), Base64.DEFAULT))
		}

	@Test
	fun signatureVerifiesWithTheCreatedPublicKey() {
		val alias = options("alias" to "round-trip")
		val publicKey = publicKey(resolved(call("createKey", alias)))
		// Copies the alias options before adding the challenge, so that alias itself is left
		// unchanged.
		val signed = resolved(sign(JSONObject(alias.toString()).put("challenge", "login-challenge-1")) {
			BiometricSensor.touch()
		})
		assertTrue(verifies(publicKey, "login-challenge-1", signed))
	}

	@Test
	fun isSupportedOnlyWithAnEnrolledStrongSensor() {
		val supported = resolved(call("isSupported"))
		assertTrue(supported.getBoolean("supported"))
		assertFalse(supported.has("code"))

		BiometricSensor.enrolled = false
		val notEnrolled = resolved(call("isSupported"))
		assertFalse(notEnrolled.getBoolean("supported"))
		assertEquals("NOT_ENROLLED", notEnrolled.getString("code"))
		assertEquals("No fingerprint or face is set up on this device.", notEnrolled.getString("reason"))
	}

	@Test
	fun hasStrongBiometryTellsAWeakOnlySensorFromNone() {
		assertTrue(resolved(call("hasStrongBiometry")).getBoolean("strong"))

		// With WEAK (0x00FF) set, the stub's canAuthenticate for STRONG (0x000F) computes 0x00FF
		// and 0x000F = 0x000F, which is not 0x00FF, so it answers NO_HARDWARE.
		BiometricSensor.strength = Authenticators.BIOMETRIC_WEAK
		val weakOnly = resolved(call("hasStrongBiometry"))
		assertFalse(weakOnly.getBoolean("strong"))
		assertEquals("WEAK_ONLY", weakOnly.getString("code"))
		assertEquals("This device has no biometric hardware.", weakOnly.getString("reason"))

		// Strength 0 is the stub's case for no sensor at all.
		BiometricSensor.strength = 0
		assertEquals("NO_HARDWARE", resolved(call("hasStrongBiometry")).getString("code"))
	}

	@Test
	fun createKeyFallsBackFromStrongBoxAndReplacesTheKey() {
		val alias = options("alias" to "create")
		val created = resolved(call("createKey", alias))
		// A P-256 curve has a 256-bit group order.
		assertEquals(256, (publicKey(created) as ECPublicKey).params.order.bitLength())
		assertEquals("create", created.getString("alias"))
		assertEquals("android", created.getString("platform"))
		assertEquals("EC_P256", created.getString("keyAlgo"))
		// createKey resolves even though the stub keystore throws StrongBoxUnavailableException
		// for any StrongBox-backed spec.
		assertFalse(created.getBoolean("inHardware"))

		val replaced = resolved(call("createKey", alias))
		// The stub overwrites the entry under the same alias, so recreating the key yields a
		// different public key.
		assertNotEquals(created.getString("publicKey"), replaced.getString("publicKey"))
	}

	@Test
	fun createKeyNeedsAStrongSensor() {
		BiometricSensor.strength = Authenticators.BIOMETRIC_WEAK
		val alias = options("alias" to "weak-only")
		assertEquals("NO_HARDWARE", rejected(call("createKey", alias)).getString("code"))
		assertFalse(exists(alias))
	}

	@Test
	fun hasKeyFindsTheKeyUntilDeleteKeyRemovesIt() {
		val alias = options("alias" to "delete")
		assertFalse(exists(alias))
		resolved(call("createKey", alias))
		assertTrue(exists(alias))
		assertTrue(resolved(call("deleteKey", alias)).getBoolean("deleted"))
		// A second delete finds nothing and resolves with deleted false, not a rejection.
		assertFalse(resolved(call("deleteKey", alias)).getBoolean("deleted"))
		assertFalse(exists(alias))
	}

	@Test
	fun aBlankOrMissingAliasIsTheDefaultAlias() {
		val created = resolved(call("createKey", options("alias" to " \t ")))
		assertEquals("bratalor_biometric_login_key_v1", created.getString("alias"))
		// deleteKey with no alias acts on the same default alias that the blank alias above
		// resolved to.
		assertTrue(resolved(call("deleteKey")).getBoolean("deleted"))
	}

	@Test
	fun signRejectsWithoutAChallengeOrKeyBeforeAnyPrompt() {
		val noChallenge = rejected(call("sign", options("alias" to "no-challenge", "challenge" to "")))
		assertEquals("INVALID_ARGUMENT", noChallenge.getString("code"))
		val noKey = rejected(call("sign", options("alias" to "no-key", "challenge" to "c")))
		assertEquals("NO_KEY", noKey.getString("code"))
		// setUp cleared the prompt callback, so touch throwing shows that neither call reached
		// authenticate.
		assertThrows(IllegalStateException::class.java) { BiometricSensor.touch() }
	}

	@Test
	fun promptErrorsRejectWithTheirCodes() {
		val alias = options("alias" to "prompt-errors")
		resolved(call("createKey", alias))
		val options = JSONObject(alias.toString()).put("challenge", "c")

		// Each sign shows a fresh prompt, and fail ends it through onAuthenticationError with the
		// given platform code.
		val cancelled = rejected(sign(options) {
			BiometricSensor.fail(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "Cancelled by the user.")
		})
		assertEquals("USER_CANCELLED", cancelled.getString("code"))
		assertEquals("Cancelled by the user.", cancelled.getString("message"))

		val lockedOut = rejected(sign(options) {
			BiometricSensor.fail(BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT, "Too many attempts.")
		})
		assertEquals("LOCKED_OUT", lockedOut.getString("code"))
	}

	@Test
	fun aSignatureDoesNotVerifyWithAnotherAliasKey() {
		resolved(call("createKey", options("alias" to "mine")))
		val otherKey = publicKey(resolved(call("createKey", options("alias" to "other"))))
		val signed = resolved(sign(options("alias" to "mine", "challenge" to "c")) { BiometricSensor.touch() })
		// The signature comes from the key stored under "mine", so it must not verify against the
		// public key for "other".
		assertFalse(verifies(otherKey, "c", signed))
	}
}
