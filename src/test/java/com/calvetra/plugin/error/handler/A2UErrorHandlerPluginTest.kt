/*
 * Tests how the error handler plugin deals with the web view's renderer. Load keeps the renderer
 * important even while hidden, a crash recreates the activity, and a dead renderer is reported
 * once to errorHandler listeners. RendererPolicyWebView stores the priority policy so it can be
 * read back. renderProcessGone calls the installed client's onRenderProcessGone with a detail
 * whose crash flag the test chooses.
 */
package com.calvetra.plugin.error.handler

import android.content.Intent
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebView
import com.cymevio.fzns.AppHarness
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView

/** Keeps the renderer priority policy, which Robolectric's WebView drops. */
@Implements(WebView::class)
class RendererPolicyWebView : ShadowWebView() {
    /**
     * The values reported before any policy is set.
     */
    private var priority = WebView.RENDERER_PRIORITY_BOUND
    private var waived = true

    @Implementation
    fun setRendererPriorityPolicy(rendererRequestedPriority: Int, waivedWhenNotVisible: Boolean) {
        priority = rendererRequestedPriority
        waived = waivedWhenNotVisible
    }

    @Implementation
    fun getRendererRequestedPriority() = priority

    @Implementation
    fun getRendererPriorityWaivedWhenNotVisible() = waived
}

@Config(shadows = [RendererPolicyWebView::class])
class A2UErrorHandlerPluginTest : AppHarness() {
    private val deadRenderer = """{"status":"error","message":"Render process is dead"}"""

    private fun renderProcessGone(crashed: Boolean) = shadowOf(bridge.webView).webViewClient.onRenderProcessGone(
        bridge.webView,
        object : RenderProcessGoneDetail() {
            override fun didCrash() = crashed
            // The priority at exit stays fixed; only the crash flag differs between tests.
            override fun rendererPriorityAtExit() = WebView.RENDERER_PRIORITY_IMPORTANT
        }
    )

    private fun errorEvents(listener: String) = answers(listener).map { it.getJSONObject("data").toString() }

    @Test
    fun loadKeepsTheRendererImportantWhenHidden() {
        assertEquals(WebView.RENDERER_PRIORITY_IMPORTANT, bridge.webView.rendererRequestedPriority)
        assertFalse(bridge.webView.rendererPriorityWaivedWhenNotVisible)
    }

    @Test
    fun crashedRendererRecreatesTheAppWhichReportsItOnce() {
        val crashed = activity
        // The client reports the event as handled, and runMain lets the recreation run, so
        // activity then returns a new instance.
        assertTrue(renderProcessGone(true))
        runMain()
        assertNotSame(crashed, activity)
        // The listener is added on the recreated activity's bridge, and the report still reaches
        // it exactly once.
        val listener = send("A2UErrorHandler", "addListener", """{"eventName":"errorHandler"}""")
        runMain()
        assertEquals(listOf(deadRenderer), errorEvents(listener))
    }

    @Test
    fun onlyACrashRestartsAndOnlyALaunchWithTheErrorReports() {
        val running = activity
        // A renderer lost without a crash is also reported as handled, but the same activity
        // stays.
        assertTrue(renderProcessGone(false))
        assertSame(running, activity)
        val listener = send("A2UErrorHandler", "addListener", """{"eventName":"errorHandler"}""")
        // Neither ACTION_VIEW with the error extra nor ACTION_MAIN without it may report; only
        // ACTION_MAIN carrying the extra does.
        bridge.onNewIntent(Intent(Intent.ACTION_VIEW).putExtra("error", true))
        bridge.onNewIntent(Intent(Intent.ACTION_MAIN))
        runMain()
        assertEquals(emptyList<String>(), errorEvents(listener))
        bridge.onNewIntent(Intent(Intent.ACTION_MAIN).putExtra("error", true))
        runMain()
        assertEquals(listOf(deadRenderer), errorEvents(listener))
    }
}
