/*
 * Places a CAS banner over the activity's content and settles the show call from the banner's
 * listener. show builds the container on the UI thread after destroy removes earlier banners, then
 * caches it under ad unit and position. hide, resume and destroy act only on cached containers,
 * while load resolves at once without any SDK work.
 */
package com.calvetra.plugin.cas.call.banner

import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import androidx.coordinatorlayout.widget.CoordinatorLayout
import com.calvetra.plugin.cas.CasCall
import com.calvetra.plugin.cas.PluginNotifier
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.AdStatusHandler
import com.cleversolutions.ads.AdViewListener
import com.cleversolutions.ads.android.CASBannerView
import com.getcapacitor.Bridge
import com.getcapacitor.JSObject
import com.getcapacitor.PluginCall

class BannerCall (private val bridge: Bridge, private val cas: CasCall, val notifier: PluginNotifier): BannerAdCall {
    /**
     * Keyed "adUnitId@position"; show clears it before adding, so it holds at most one container.
     */
    private val cache = HashMap<String, ViewGroup>()

    companion object {
        private const val TAG = "BannerCall"

        // Maps CAS SDK error codes to the plugin's error codes
        fun localError(errorCode: Int): Int {
            // Example: codes 2 and 2001 both give 1030; an unlisted code such as 7 is returned
            // unchanged.
            return when (errorCode) {
                0 -> 1010
                3 -> 1020
                2, 6 -> 1030
                1001, 1002, 1004, 1005 -> 1030
                2001, 2002, 2003 -> 1030
                else -> errorCode
            }
        }
    }

    override fun load(call: PluginCall) {
        try {
            val data = JSObject()
            data.put("status", "loaded")
            call.resolve(data)
        } catch (e: Exception) {
            call.reject(e.localizedMessage, e)
        }
    }

    override fun show(call: PluginCall) {
        val data = JSObject()
        val manager = cas.activeManager()
        if (manager == null) {
            // Rejected at once with errorCode 1030 when no active manager exists.
            call.reject("CAS is not initialized", data.put("errorCode", 1030))
            return
        }
        val activity = bridge.activity
        val adUnitId = call.data.getString("adUnitId") ?: ""
        val position = call.data.getString("position") ?: "bottom"
        // Example: adUnitId "abc" with no position gives "abc@bottom"; both missing gives
        // "@bottom".
        val key = "$adUnitId@$position"
        // While a banner for the same ad unit and position is cached, show only makes it visible
        // again; any other request replaces it with a new one.
        if (cache.containsKey(key)) {
            // resume shows every cached banner, and the call resolves with empty data without
            // waiting for listener events.
            resume()
            call.resolve(data)
        } else {
            // On the UI thread, destroy's inner runOnUiThread runs immediately, so old banners are
            // gone and the cache cleared before the new one is added.
            activity.runOnUiThread {
                val contextApplication = activity.applicationContext

                // Destroy prev
                destroy()

                // Setup container
                val rootView = activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup
                val displayMetrics = contextApplication.resources.displayMetrics

                val displayDpi = displayMetrics.density
                val displayWidth = displayMetrics.widthPixels


                val containerLayout = RelativeLayout(bridge.context)
                containerLayout.setHorizontalGravity(Gravity.CENTER_HORIZONTAL)
                containerLayout.setVerticalGravity(Gravity.CENTER_VERTICAL)

                val params = CoordinatorLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
                // Only "top" anchors to the top; any other position, including the default,
                // anchors to the bottom.
                params.gravity = if (position == "top") Gravity.TOP else Gravity.BOTTOM
                containerLayout.layoutParams = params

                val bannerView = CASBannerView(bridge.context, manager)
                // Width in dp: 1080 pixels at density 2.75 gives 392.7, truncated to 392.
                bannerView.setSize(AdSize.getAdaptiveBanner(bridge.context, (displayWidth / displayDpi).toInt()))

                // All callbacks share data, so its status reflects the latest event when the call
                // is settled.
                bannerView.setAdListener(object : AdViewListener {
                    override fun onAdViewLoaded(view: CASBannerView) {
                        data.put("status", "loaded")
                    }

                    override fun onAdViewFailed(view: CASBannerView, error: AdError) {
                        data.put("status", "failed")
                        data.put("errorCode", localError(error.code))
                        data.put("rawErrorCode", error.code)
                        call.reject(error.message, data)
                    }

                    override fun onAdViewClicked(view: CASBannerView) {
                        data.put("status", "clicked")
                    }

                    // Impression reports revenue and resolves the call; load and click only update
                    // status.
                    override fun onAdViewPresented(view: CASBannerView, ad: AdStatusHandler) {
                        data.put("status", "impression")
                        notifier.processEvent("ad_revenue", JSObject().also {
                            it.put("adUnitId", adUnitId)
                            it.put("type", "banner")
                            // Per-impression value from CPM: a cpm of 2.5 gives 0.0025.
                            it.put("revenue", ad.cpm / 1000)
                        })
                        call.resolve(data)
                    }
                })

                // The banner must stay the container's first child, since hide, resume and destroy
                // read it via getChildAt(0).
                containerLayout.addView(bannerView)
                rootView.addView(containerLayout)
                // The same adUnitId and position overwrite their earlier entry.
                cache[key] = containerLayout
            }
        }
    }

    /**
     * Sets each cached banner to GONE but keeps containers and cache, so resume or a repeat show
     * for a cached key restores them.
     */
    override fun hide() {
        Log.d(TAG, "hide: start: ${cache.size}")
        bridge.activity.runOnUiThread {
            cache.forEach {
                (it.value.getChildAt(0) as CASBannerView).visibility = View.GONE
            }
            Log.d(TAG, "hide: finish")
        }
    }

    override fun resume() {
        Log.d(TAG, "resume: start: ${cache.size}")
        bridge.activity.runOnUiThread {
            cache.forEach {
                (it.value.getChildAt(0) as CASBannerView).visibility = View.VISIBLE
            }
            Log.d(TAG, "resume: finish")
        }
    }

    /**
     * Removes each container from the root and its banner from the container, destroys the banner,
     * then empties the cache.
     */
    override fun destroy() {
        val activity = bridge.activity
        activity.runOnUiThread {
            val rootView = activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup

            cache.forEach {
                val layout = it.value
                val bannerView = layout.getChildAt(0) as CASBannerView
                rootView.removeView(layout)
                layout.removeView(bannerView)
                bannerView.destroy()
            }
            cache.clear()
            Log.d(TAG, "destroy: finish")
        }
    }
}
