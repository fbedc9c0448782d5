// Stand-in for the CAS ad SDK's Audience Network adapter settings: plain values, no network.
package com.cleveradssolutions.adapters

object AudienceNetworkSettings {
    private var options = emptyArray<String>()
    private var country = 0
    private var state = 0

    fun setDataProcessingOptions(options: Array<String>, country: Int, state: Int) {
        this.options = options
        this.country = country
        this.state = state
    }
}
