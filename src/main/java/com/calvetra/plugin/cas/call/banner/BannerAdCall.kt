/*
 * Extends the ad call contract with banner destroy, hide and resume.
 */
package com.calvetra.plugin.cas.call.banner

import com.calvetra.plugin.cas.call.AdCall

interface BannerAdCall: AdCall {
    fun destroy()
    fun hide()
    fun resume()
}
