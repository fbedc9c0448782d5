/*
 * Boots the app through the harness with Robolectric's log printed to standard output. It checks
 * that the three plugins are registered and that hasConsent answers false on a fresh start.
 */
package com.cymevio.fzns

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.robolectric.shadows.ShadowLog

class AppTest : AppHarness() {
    /** Prints the app's log from its start: the README's start command runs this test. */
    @Before
    override fun launch() {
        ShadowLog.stream = System.out
        super.launch()
    }

    @After
    fun quiet() {
        // Turns the log stream off again after each test.
        ShadowLog.stream = null
    }

    @Test
    fun startsWithItsPluginsAndAnswersTheWebLayer() {
        for (name in listOf("CasCall", "A2UErrorHandler", "A2UAudioPlayer")) {
            assertNotNull(name, bridge.getPlugin(name))
        }
        val answer = call("CasCall", "hasConsent")!!
        assertEquals(true, answer.getBoolean("success"))
        assertEquals("""{"result":false}""", answer.getJSONObject("data").toString())
    }
}
