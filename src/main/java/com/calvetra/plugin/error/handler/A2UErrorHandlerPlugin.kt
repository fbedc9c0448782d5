/*
 * Brings the app back when the WebView's render process dies. load raises the renderer's priority.
 * On start, a single WebView listener is added that logs page events. When the renderer crashes,
 * the listener marks the activity intent with an "error" extra and recreates the activity.
 * handleOnNewIntent turns a marked MAIN intent into an "errorHandler" event for JavaScript.
 */
package com.calvetra.plugin.error.handler

import android.content.Intent
import android.os.Build
import android.util.Log
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebView
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.WebViewListener
import com.getcapacitor.annotation.CapacitorPlugin

@CapacitorPlugin(
    name = "A2UErrorHandler"
)
class A2UErrorHandlerPlugin : Plugin() {
    companion object {
        private const val TAG = "A2UErrorHandlerPlugin"
    }

    private var listening = false

    override fun load() {
        Log.d(TAG, "load: start")

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Because the waive flag is false, the renderer keeps its important priority even
            // while the view is not visible.
            bridge.webView.setRendererPriorityPolicy(WebView.RENDERER_PRIORITY_IMPORTANT, false);
        }
    }

    override fun handleOnStart() {
        // Each return to the app starts it again; the one listener added first serves them all.
        if (listening) return
        listening = true
        bridge.addWebViewListener(object : WebViewListener() {
            override fun onPageLoaded(webView: WebView?) {
                Log.d(TAG, "onPageLoaded: start")
            }

            override fun onReceivedError(webView: WebView?) {
                Log.d(TAG, "onReceivedError: start")
            }

            override fun onReceivedHttpError(webView: WebView?) {
                Log.d(TAG, "onReceivedHttpError: start")
            }

            override fun onPageStarted(webView: WebView?) {
                Log.d(TAG, "onPageStarted: start")
            }

            override fun onRenderProcessGone(webView: WebView?, detail: RenderProcessGoneDetail) : Boolean {
                // Before API 26 the detail cannot tell a crash from a system kill, so every loss
                // of the renderer is treated as a crash.
                var didCrash = true;

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    didCrash = detail.didCrash();
                }

                Log.d(TAG, "onRenderProcessGone: start didCrash: $didCrash")

                if (didCrash) {
                    bridge.activity.intent.putExtra("error", true)
                    bridge.activity.recreate()
                }

                // Returning true tells the WebView the loss was handled, so the app process is not
                // killed along with the renderer.
                return true;
            }
        })
    }

    override fun handleOnNewIntent(intent: Intent?) {
        super.handleOnNewIntent(intent)

        if (intent === null) {
            return;
        }

        if (intent.action != Intent.ACTION_MAIN) {
            return;
        }

        if (intent.hasExtra("error")) {
            // Removing the mark keeps the same intent from reporting the error again.
            intent.removeExtra("error")
            val data = JSObject()

            data.put("status", "error")
            data.put("message", "Render process is dead")

            // Passing true keeps the event until it is consumed, so a JavaScript listener that
            // registers later still receives it.
            notifyListeners("errorHandler", data, true)
        }
    }
}
