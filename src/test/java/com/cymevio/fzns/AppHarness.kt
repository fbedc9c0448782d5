package com.cymevio.fzns

import android.content.pm.PackageInfo
import android.os.Looper
import com.getcapacitor.MessageHandler
import org.json.JSONObject
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowWebView
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Starts the app as the launcher does and talks to its plugins as the web layer does: through the
 * bridge's MessageHandler, reading every answer that the bridge sends back to the web view.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppHarness {
    companion object {
        private const val FROM_NATIVE = "window.Capacitor.fromNative("
    }

    lateinit var controller: ActivityController<MainActivity>
    val activity: MainActivity get() = controller.get()
    val bridge get() = activity.bridge
    val app get() = RuntimeEnvironment.getApplication()

    /** What the bridge sent to the web view: each `window.Capacitor.fromNative` message. */
    val messages = ArrayList<JSONObject>()
    private var lastScript: String? = null
    private var nextId = 0

    @Before
    open fun launch() {
        // The host's WebView package, which Capacitor checks before it loads.
        ShadowWebView.setCurrentWebViewPackage(PackageInfo().apply {
            packageName = "com.google.android.webview"
            versionName = "120.0.6099.0"
        })
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)
        controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
    }

    fun messageHandler() = shadowOf(bridge.webView).getJavascriptInterface("androidBridge") as MessageHandler

    /** Posts a call as the web layer does and waits until Capacitor's plugin thread has run it. */
    fun send(pluginId: String, method: String, options: String = "{}"): String {
        val id = "${++nextId}"
        messageHandler().postMessage("""{"callbackId":"$id","pluginId":"$pluginId","methodName":"$method","options":$options}""")
        val done = CountDownLatch(1)
        bridge.execute { done.countDown() }
        done.await(10, TimeUnit.SECONDS)
        return id
    }

    /** Runs the main thread's due tasks one by one, keeping each message sent to the web view. */
    fun runMain() {
        val looper = shadowOf(Looper.getMainLooper())
        while (true) {
            val script = shadowOf(bridge.webView).lastEvaluatedJavascript
            if (script != null && script !== lastScript && script.startsWith(FROM_NATIVE)) {
                messages += JSONObject(script.removePrefix(FROM_NATIVE).removeSuffix(")"))
            }
            lastScript = script
            if (looper.isIdle) return
            looper.runOneTask()
        }
    }

    fun answers(id: String) = messages.filter { it.getString("callbackId") == id }

    /** The last answer to the call, or null while it is unsettled. */
    fun answer(id: String) = answers(id).lastOrNull()

    fun call(pluginId: String, method: String, options: String = "{}"): JSONObject? {
        val id = send(pluginId, method, options)
        runMain()
        return answer(id)
    }
}
