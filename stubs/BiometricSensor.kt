/*
 * Stand-in for the phone's biometric sensor, which Robolectric lacks. BiometricSensor holds how
 * strong the sensor is and whether a finger or face is enrolled; touch() and fail() end the prompt
 * that is showing. Two Robolectric shadows, registered in robolectric.properties, read it:
 * SensorBiometricManager answers canAuthenticate, and SensorBiometricPrompt keeps what
 * authenticate was given, so that the CryptoObject comes back on success.
 */
package stubs

import android.hardware.biometrics.BiometricManager
import android.hardware.biometrics.BiometricManager.Authenticators
import android.hardware.biometrics.BiometricPrompt
import android.os.CancellationSignal

import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

import java.util.concurrent.Executor

object BiometricSensor {
	/** BIOMETRIC_STRONG, BIOMETRIC_WEAK, or 0 for no sensor. */
	var strength = Authenticators.BIOMETRIC_STRONG
	var enrolled = true

	private var crypto: BiometricPrompt.CryptoObject? = null
	private var executor: Executor? = null
	private var callback: BiometricPrompt.AuthenticationCallback? = null

	fun reset() {
		strength = Authenticators.BIOMETRIC_STRONG
		enrolled = true
		callback = null
	}

	internal fun show(
		crypto: BiometricPrompt.CryptoObject?,
		executor: Executor,
		callback: BiometricPrompt.AuthenticationCallback
	) {
		this.crypto = crypto
		this.executor = executor
		this.callback = callback
	}

	/** The finger matches: the prompt succeeds with the CryptoObject that it was given. */
	fun touch() = end {
		it.onAuthenticationSucceeded(
			BiometricPrompt.AuthenticationResult(
				crypto,
				BiometricPrompt.AUTHENTICATION_RESULT_TYPE_BIOMETRIC
			)
		)
	}

	fun fail(code: Int, message: String) = end { it.onAuthenticationError(code, message) }

	private fun end(action: (BiometricPrompt.AuthenticationCallback) -> Unit) {
		val callback = checkNotNull(callback) { "No biometric prompt is showing." }
		this.callback = null
		checkNotNull(executor).execute { action(callback) }
	}
}

@Implements(BiometricManager::class)
class SensorBiometricManager {
	@Implementation
	protected fun canAuthenticate(authenticators: Int): Int {
		val strength = BiometricSensor.strength
		return when {
			strength == 0 || strength and authenticators != strength ->
				BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE
			!BiometricSensor.enrolled -> BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED
			else -> BiometricManager.BIOMETRIC_SUCCESS
		}
	}
}

@Implements(BiometricPrompt::class)
class SensorBiometricPrompt {
	@Implementation
	protected fun authenticate(
		crypto: BiometricPrompt.CryptoObject,
		cancel: CancellationSignal,
		executor: Executor,
		callback: BiometricPrompt.AuthenticationCallback
	) = BiometricSensor.show(crypto, executor, callback)
}
