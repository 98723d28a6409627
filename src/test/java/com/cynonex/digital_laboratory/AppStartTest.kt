/*
 * Checks that Robolectric starts the manifest's application class and that MainActivity answers a
 * channel call.
 */
package com.cynonex.digital_laboratory

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @Test
    fun appStartsAndMainActivityAnswersOnItsChannel() {
        assertTrue(RuntimeEnvironment.getApplication() is EnvpApplication)
        val main = DartSide.launch()

        // With no notification click recorded, exitApp answers false.
        assertEquals(false, DartSide.call(main, "exitApp").value)
    }
}
