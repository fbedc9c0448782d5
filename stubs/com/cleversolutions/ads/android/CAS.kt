// Stand-in for the CAS ad SDK's entry point and banner view: no network and no real ads.
package com.cleversolutions.ads.android

import android.content.Context
import android.graphics.Color
import android.view.View
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.AdStatusHandler
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.AdViewListener
import com.cleversolutions.ads.ConsentFlow
import com.cleversolutions.ads.MediationManager

object CAS {
    val settings = Settings()

    fun buildManager() = ManagerBuilder()

    class Settings {
        var debugMode = false
        var ccpaStatus = 0
        var userConsent = 0
    }

    class ManagerBuilder {
        private var casId = ""
        private var adTypes = emptySet<AdType>()

        fun withCasId(id: String) = apply { casId = id }

        /** The stand-in shows no consent flow while it initializes. */
        fun withConsentFlow(flow: ConsentFlow) = this

        fun withAdTypes(vararg types: AdType) = apply { adTypes = types.toSet() }

        /** Every ad of the stand-in is a test ad. */
        fun withTestAdMode(enabled: Boolean) = this

        fun initialize(context: Context) = MediationManager(casId, adTypes)
    }
}

/** A plain grey box of the banner's size that is presented as soon as it is attached to a window. */
class CASBannerView(context: Context, private val manager: MediationManager) : View(context) {
    private var adSize = AdSize(320, 50)
    private var adListener: AdViewListener? = null

    init {
        setBackgroundColor(Color.LTGRAY)
    }

    fun setSize(size: AdSize) {
        adSize = size
        requestLayout()
    }

    fun setAdListener(listener: AdViewListener?) {
        adListener = listener
    }

    fun destroy() {
        adListener = null
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val density = resources.displayMetrics.density
        setMeasuredDimension((adSize.width * density).toInt(), (adSize.height * density).toInt())
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        adListener?.run {
            onAdViewLoaded(this@CASBannerView)
            onAdViewPresented(this@CASBannerView, AdStatusHandler(manager.managerId, AdStatusHandler.TEST_CPM))
        }
    }
}
