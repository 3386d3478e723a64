/*
 * The app that hosts the plugin in the tests, as an app's MainActivity does. Robolectric's WebView
 * has no ServiceWorkerController, so service worker requests are left alone.
 */
package com.bratalor.biometrickey

import android.os.Bundle

import com.getcapacitor.BridgeActivity
import com.getcapacitor.CapConfig

class HostActivity : BridgeActivity() {
	override fun onCreate(savedInstanceState: Bundle?) {
		registerPlugin(BiometricKeyPlugin::class.java)
		config = CapConfig.Builder(this).setResolveServiceWorkerRequests(false).create()
		super.onCreate(savedInstanceState)
	}
}
