/*
 * Calls the CasCall plugin's ad and consent methods through the bridge, as the web layer does.
 * call() waits for one answer. send() followed by runMain() lets a test post several calls before
 * the main looper delivers the ad SDK's events, and answer() then reads each call's last answer.
 * assertRejected expects success false, the given message and error code 1030. Banner tests find
 * the plugin's container as the last child of the content view's first child.
 */
package com.calvetra.plugin.cas

import android.app.AlertDialog
import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import androidx.coordinatorlayout.widget.CoordinatorLayout
import com.calvetra.plugin.cas.call.banner.BannerCall
import com.calvetra.plugin.cas.call.interstitial.InterstitialCall
import com.calvetra.plugin.cas.call.rewarded.RewardedCall
import com.calvetra.plugin.cas.gdpr.GDPRManager
import com.cleversolutions.ads.AdStatusHandler
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.ads.android.CASBannerView
import com.cymevio.fzns.AppHarness
import com.getcapacitor.JSObject
import com.getcapacitor.PluginCall
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowAlertDialog

class CasCallPluginTest : AppHarness() {
    private fun assertRejected(answer: JSONObject?, message: String) {
        assertEquals(false, answer!!.getBoolean("success"))
        assertEquals(message, answer.getJSONObject("error").getString("message"))
        assertEquals(1030, answer.getJSONObject("error").getJSONObject("data").getInt("errorCode"))
    }

    /**
     * The first child of the activity's content view; the plugin adds its banner container as the
     * last child here.
     */
    private fun root() = (activity.findViewById<ViewGroup>(android.R.id.content)).getChildAt(0) as ViewGroup

    @Test
    fun initTurnsOnDebugMode() {
        val answer = call("CasCall", "init", """{"debug":true}""")!!
        assertEquals("""{"success":true}""", answer.getJSONObject("data").toString())
        assertTrue(CAS.settings.debugMode)
    }

    @Test
    fun callsBeforeInitAndShowsOfAdsNotReadyAreRejected() {
        for (type in listOf("interstitial", "rewarded")) {
            // Before init, load and show are rejected alike for both placements.
            assertRejected(call("CasCall", "loadPlacement", """{"type":"$type"}"""), "CAS is not initialized")
            assertRejected(call("CasCall", "show", """{"type":"$type"}"""), "CAS is not initialized")
        }
        assertRejected(call("CasCall", "show", """{"type":"banner"}"""), "CAS is not initialized")
        // Right after init no ad has loaded yet.
        send("CasCall", "init")
        // Shows sent straight after init, before the main looper has run, find no ad loaded and
        // are rejected.
        val shows = listOf("interstitial", "rewarded").map { send("CasCall", "show", """{"type":"$it"}""") }
        runMain()
        shows.forEach { assertRejected(answer(it), "Ad is not ready") }
    }

    @Test
    fun loadPlacementWaitsForTheLoadEventOrAnswersAtOnce() {
        send("CasCall", "init")
        val loads = listOf("interstitial", "rewarded", "banner").map { send("CasCall", "loadPlacement", """{"type":"$it"}""") }
        assertTrue(messages.isEmpty())
        runMain()
        // Each type, banner included, answers loaded only once its load event has run on the main
        // looper.
        loads.forEach { assertEquals("loaded", answer(it)!!.getJSONObject("data").getString("status")) }
        // Loading a placement that is already ready answers within the same call, without waiting
        // for an event.
        val again = call("CasCall", "loadPlacement", """{"type":"interstitial"}""")!!
        assertEquals("loaded", again.getJSONObject("data").getString("status"))
    }

    @Test
    fun failedLoadsAreRejectedWith1030() {
        // Builds CasCall and the ad calls directly, so a failed load can be pushed into the
        // manager's listeners.
        val cas = CasCall(bridge)
        cas.init(JSObject()) {}
        val notifier = object : PluginNotifier {
            override fun processEvent(eventName: String, data: JSObject) {}
        }
        val calls = listOf(InterstitialCall(bridge, cas, notifier) to AdType.Interstitial, RewardedCall(bridge, cas, notifier) to AdType.Rewarded)
        for ((ad, type) in calls) {
            // The AdType's name is passed as the callback id, so answer("Interstitial") and
            // answer("Rewarded") find the two rejections.
            ad.load(PluginCall(messageHandler(), "CasCall", "$type", "loadPlacement", JSObject()))
            // The ad network answers with no fill.
            cas.activeManager()!!.onAdLoadEvent.forEach { it.onAdFailedToLoad(type, "No fill") }
        }
        // The rejections reach the web view only when the main looper runs.
        runMain()
        assertEquals(1030, answer("Interstitial")!!.getJSONObject("error").getJSONObject("data").getInt("errorCode"))
        assertEquals(1030, answer("Rewarded")!!.getJSONObject("error").getJSONObject("data").getInt("errorCode"))
    }

    @Test
    fun shownAdsReportRevenueAndAnswerOnClose() {
        call("CasCall", "init")
        // addListener keeps its callback id, so every ad_revenue event arrives as one more answer
        // to it.
        val revenue = send("CasCall", "addListener", """{"eventName":"ad_revenue"}""")
        val interstitial = call("CasCall", "show", """{"type":"interstitial","adUnitId":"unit-i"}""")!!.getJSONObject("data")
        val rewarded = call("CasCall", "show", """{"type":"rewarded","adUnitId":"unit-r"}""")!!.getJSONObject("data")
        // The test ad shows and closes within the call, so the answer is dismiss; the rewarded ad
        // also completes, which marks the reward a success.
        assertEquals("dismiss", interstitial.getString("status"))
        assertEquals("dismiss", rewarded.getString("status"))
        assertTrue(rewarded.getJSONObject("reward").getBoolean("success"))
        val events = answers(revenue).map { it.getJSONObject("data") }
        assertEquals(listOf("unit-i" to "interstitial", "unit-r" to "rewarded"), events.map { it.getString("adUnitId") to it.getString("type") })
        // Revenue per impression is the CPM divided by 1000; a CPM of 2.5 gives 0.0025.
        events.forEach { assertEquals(AdStatusHandler.TEST_CPM / 1000, it.getDouble("revenue"), 1e-9) }
    }

    @Test
    fun bannerShowsOnTopReportsRevenueAndAnswersAgainOrMovesWhileShown() {
        call("CasCall", "init")
        val revenue = send("CasCall", "addListener", """{"eventName":"ad_revenue"}""")
        val answer = call("CasCall", "show", """{"type":"banner","adUnitId":"unit-b","position":"top"}""")!!
        assertEquals("impression", answer.getJSONObject("data").getString("status"))
        val container = root().getChildAt(root().childCount - 1) as ViewGroup
        assertEquals(Gravity.TOP, (container.layoutParams as CoordinatorLayout.LayoutParams).gravity)
        assertTrue(container.getChildAt(0) is CASBannerView)
        // The banner's revenue event is sent when the view is presented, which happens as it
        // attaches to the window.
        val event = answer(revenue)!!.getJSONObject("data")
        assertEquals("banner", event.getString("type"))
        assertEquals(AdStatusHandler.TEST_CPM / 1000, event.getDouble("revenue"), 1e-9)
        // Showing again at the same position answers success and keeps the same container.
        assertEquals(true, call("CasCall", "show", """{"type":"banner","adUnitId":"unit-b","position":"top"}""")!!.getBoolean("success"))
        assertSame(container, root().getChildAt(root().childCount - 1))
        // With no position the banner goes to the bottom; a new position replaces the container
        // and removes the old one from the root.
        call("CasCall", "show", """{"type":"banner","adUnitId":"unit-b"}""")
        val moved = root().getChildAt(root().childCount - 1) as ViewGroup
        assertEquals(Gravity.BOTTOM, (moved.layoutParams as CoordinatorLayout.LayoutParams).gravity)
        assertEquals(-1, root().indexOfChild(container))
    }

    @Test
    fun bannerAtTheBottomHidesResumesAndGoesWithTheApp() {
        call("CasCall", "init")
        call("CasCall", "show", """{"type":"banner","adUnitId":"unit-b"}""")
        val container = root().getChildAt(root().childCount - 1) as ViewGroup
        val banner = container.getChildAt(0)
        assertEquals(Gravity.BOTTOM, (container.layoutParams as CoordinatorLayout.LayoutParams).gravity)
        // Pausing the activity hides the banner and resuming shows it again; hideBanner hides it
        // without a pause.
        controller.pause()
        assertEquals(View.GONE, banner.visibility)
        controller.resume()
        assertEquals(View.VISIBLE, banner.visibility)
        call("CasCall", "hideBanner")
        assertEquals(View.GONE, banner.visibility)
        val root = root()
        // Destroying the activity removes the container from the root that was captured before.
        controller.pause().stop().destroy()
        assertEquals(-1, root.indexOfChild(container))
    }

    @Test
    fun consentDialogAnswerIsStoredForHasConsent() {
        // Each pass presses one button and expects both the dialog's answer and a later hasConsent
        // to carry that choice.
        for ((button, consent) in listOf(AlertDialog.BUTTON_NEGATIVE to false, AlertDialog.BUTTON_POSITIVE to true)) {
            val dialog = send("CasCall", "showGDPRDialog")
            // The dialog is posted to the main looper, so it exists only after runMain.
            runMain()
            (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).getButton(button).performClick()
            runMain()
            assertEquals(consent, answer(dialog)!!.getJSONObject("data").getBoolean("result"))
            assertEquals(consent, call("CasCall", "hasConsent")!!.getJSONObject("data").getBoolean("result"))
        }
    }

    @Test
    fun hasConsentAcceptsStoredStatus3Or4OrAUserConsent() {
        // GDPRManager is built over its store directly, so statuses can be set without showing a
        // dialog.
        val store = GDPRStore(app)
        val manager = GDPRManager(store)
        var result: Boolean? = null
        // Only stored statuses 3 and 4 count as consent; 2 and 5 do not.
        for ((status, consent) in listOf(5 to false, 2 to false, 3 to true, 4 to true)) {
            store.consentFlowStatus = status
            manager.hasConsent { result = it.getBoolean("result") }
            assertEquals("status $status", consent, result)
        }
        // With a status that gives no consent, a userConsent of 1 in the SDK settings still yields
        // true.
        store.consentFlowStatus = 5
        CAS.settings.userConsent = 1
        try {
            manager.hasConsent { result = it.getBoolean("result") }
            assertEquals(true, result)
        } finally {
            // CAS.settings is one shared object, so the value is reset even if the assertion
            // fails.
            CAS.settings.userConsent = 0
        }
    }

    @Test
    fun bannerErrorsMapToThePluginsCodes() {
        // SDK code 0 maps to 1010, 3 maps to 1020, and 2, 6, 1001, 1005 and 2003 map to 1030; 5 is
        // returned unchanged.
        val expected = mapOf(0 to 1010, 3 to 1020, 2 to 1030, 6 to 1030, 1001 to 1030, 1005 to 1030, 2003 to 1030, 5 to 5)
        expected.forEach { (sdk, local) -> assertEquals("code $sdk", local, BannerCall.localError(sdk)) }
    }
}
