package com.bratalor.biometrickey

import android.content.pm.PackageInfo
import android.os.Looper
import android.util.Base64
import android.webkit.WebView

import com.getcapacitor.MessageHandler

import org.json.JSONObject
import org.junit.Assert.assertEquals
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
import java.security.Security
import java.security.Signature
import java.security.spec.X509EncodedKeySpec

@RunWith(RobolectricTestRunner::class)
class BiometricKeyPluginTest {

	private lateinit var webView: WebView
	private lateinit var androidBridge: MessageHandler
	private var lastCallbackId = 0

	@Before
	fun setUp() {
		Security.addProvider(SoftwareKeyStore())
		BiometricSensor.reset()
		ShadowWebView.setCurrentWebViewPackage(PackageInfo().apply {
			packageName = "com.google.android.webview"
			versionName = "120.0.0"
		})
		val activity = Robolectric.buildActivity(HostActivity::class.java).setup().get()
		webView = activity.bridge.webView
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
			val script = shadowOf(webView).lastEvaluatedJavascript ?: ""
			val json = script.removePrefix("window.Capacitor.fromNative(").removeSuffix(")")
			answer = runCatching { JSONObject(json) }.getOrNull()
				?.takeIf { it.getString("callbackId") == callbackId }
			answer != null
		}
		return answer!!
	}

	private fun call(method: String, options: JSONObject = JSONObject()): JSONObject = answer(send(method, options))

	private fun idleUntil(done: () -> Boolean) {
		val deadline = System.currentTimeMillis() + 10_000
		while (true) {
			shadowOf(Looper.getMainLooper()).idle()
			if (done()) return
			check(System.currentTimeMillis() < deadline) { "Timed out" }
			Thread.sleep(5)
		}
	}

	/** Signs after the prompt shows and the finger is touched. */
	private fun signWithTouch(options: JSONObject): JSONObject {
		val callbackId = send("sign", options)
		idleUntil { runCatching { BiometricSensor.touch() }.isSuccess }
		return answer(callbackId)
	}

	@Test
	fun signatureVerifiesWithTheCreatedPublicKey() {
		val alias = JSONObject().put("alias", "round-trip")
		val created = call("createKey", alias)
		assertTrue(created.toString(), created.getBoolean("success"))
		val publicKey = KeyFactory.getInstance("EC").generatePublic(
			X509EncodedKeySpec(Base64.decode(created.getJSONObject("data").getString("publicKey"), Base64.DEFAULT))
		)

		val signed = signWithTouch(JSONObject(alias.toString()).put("challenge", "login-challenge-1"))
		assertTrue(signed.toString(), signed.getBoolean("success"))
		val signature = Base64.decode(signed.getJSONObject("data").getString("signature"), Base64.DEFAULT)

		val verifier = Signature.getInstance("SHA256withECDSA")
		verifier.initVerify(publicKey)
		verifier.update("login-challenge-1".toByteArray())
		assertTrue(verifier.verify(signature))
	}
}
