/*
 * Tests native helpers, reached through the channel or called directly. It covers the
 * obtain_location reply built from the last known fix and a geocoder, and MidwareHelper's parsing,
 * caching and config. It also covers the preference defaults and the application's exit.
 * GeocoderService replaces Geocoder only where @Config names it.
 */
package com.cynonex.digital_laboratory

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.location.LocationManager
import com.cynonex.digital_laboratory.monitor.FireMonitorActivity
import com.cynonex.digital_laboratory.monitor.MidwareHelper
import com.cynonex.digital_laboratory.monitor.MonitorActivity
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLocationManager
import org.robolectric.shadows.ShadowLog
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class HelpersTest {
    private val app = RuntimeEnvironment.getApplication()

    /** Android's geocoder service, answering one place for any point. */
    @Implements(Geocoder::class)
    class GeocoderService {
        // Its one Address carries only featureName, which the first test expects back as
        // locationName.
        @Implementation
        fun getFromLocation(latitude: Double, longitude: Double, maxResults: Int): List<Address> =
            listOf(Address(Locale.getDefault()).apply { featureName = "温江实验楼" })
    }

    /** The location service with location permission granted, and each provider on or off. */
    private fun locations(network: Boolean, gps: Boolean): ShadowLocationManager {
        // Both location permissions are granted so that only provider state and the last fix vary
        // between tests.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val locations = shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, network)
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, gps)
        return locations
    }

    private fun obtainLocation() = DartSide.call(DartSide.launch(), "obtain_location")

    @Test
    @Config(shadows = [GeocoderService::class])
    fun obtainLocationAnswersTheGeocodedNetworkLocation() {
        locations(network = true, gps = true).setLastKnownLocation(LocationManager.NETWORK_PROVIDER,
            Location(LocationManager.NETWORK_PROVIDER).apply { latitude = 30.6674; longitude = 103.7854 })

        val json = JSONObject(obtainLocation().value as String)

        // Coordinates come back as strings of the doubles, so 30.6674 reads back as "30.6674".
        assertEquals("30.6674", json.getString("latitude"))
        assertEquals("103.7854", json.getString("longitude"))
        assertEquals("温江实验楼", json.getString("locationName"))
    }

    @Test
    fun obtainLocationFromGpsAloneAnswersWithAnEmptyNameWhenNothingIsGeocoded() {
        locations(network = false, gps = true).setLastKnownLocation(LocationManager.GPS_PROVIDER,
            Location(LocationManager.GPS_PROVIDER).apply { latitude = 30.5; longitude = 104.0 })

        val json = JSONObject(obtainLocation().value as String)

        assertEquals("30.5", json.getString("latitude"))
        assertEquals("104.0", json.getString("longitude"))
        // Without the geocoder shadow no place name is found, and locationName is sent as an empty
        // string rather than left out.
        assertEquals("", json.getString("locationName"))
    }

    @Test
    fun obtainLocationAnswersAnErrorWithoutAProviderOrAFix() {
        // Both providers off gives an error; the network provider on but with no last known fix is
        // an error too.
        locations(network = false, gps = false)
        assertTrue(obtainLocation().text.startsWith("error"))

        locations(network = true, gps = false)
        assertTrue(obtainLocation().text.startsWith("error"))
    }

    @Test
    fun midwareHelperParsesCachesAndHoldsTheConfig() {
        // Pairs split on commas, then each pair on '='; the repeated t=21 collapses into one key.
        assertEquals(mapOf("devno" to "7", "t" to "21"), MidwareHelper.parseMsg("devno=7,t=21,t=21"))
        // Only the text between the first and second '=' is kept as the value.
        assertEquals("b", MidwareHelper.parseMsg("a=b=c")["a"])
        // An entry without '=' makes the whole parse throw.
        assertTrue(runCatching { MidwareHelper.parseMsg("devno=7,broken") }.isFailure)

        MidwareHelper.savaRtData("devno=7,t=21")
        val newer = MidwareHelper.savaRtData("devno=7,t=22")
        // Records are cached under their devno, so the later t=22 record replaces the t=21 one for
        // device 7.
        assertEquals(newer, MidwareHelper.rtdataCache["7"])

        // configure is cleared because MidwareHelper is a Kotlin object whose state can carry over
        // from an earlier test.
        MidwareHelper.configure = null
        MidwareHelper.endpoints["ep-01"] = JSONObject("""{"name":"一号楼"}""")
        // While configure is null, getEndpoint answers null even though endpoints holds ep-01.
        assertNull(MidwareHelper.getEndpoint("ep-01"))
        MidwareHelper.config("""{"id":"lab","ez_app_key":"k","ez_app_token":"t"}""", "138")
        assertEquals("一号楼", MidwareHelper.getEndpoint("ep-01")!!.getString("name"))

        MidwareHelper.setRoles("admin")
        // The role is prefixed with the configured id: id lab and role admin log lab_admin.
        assertTrue(ShadowLog.getLogsForTag("MidwareHelper").any { it.msg == "set role: lab_admin" })
    }

    @Test
    fun preferencesSaveReadAndClear() {
        val activity = Robolectric.buildActivity(Activity::class.java).get()
        MySharedPreference.saveStringData(activity, "phone", "138")
        MySharedPreference.saveBooleanData(activity, "sound", false)

        assertEquals("138", MySharedPreference.getString(activity, "phone"))
        assertEquals(false, MySharedPreference.getBoolean(activity, "sound"))
        // Absent keys read as an empty string and as true.
        assertEquals("", MySharedPreference.getString(activity, "never"))
        assertEquals(true, MySharedPreference.getBoolean(activity, "never"))

        MySharedPreference.clearData(activity, "phone")
        assertEquals("", MySharedPreference.getString(activity, "phone"))
        // clearData removes only the named key; sound keeps its false.
        assertEquals(false, MySharedPreference.getBoolean(activity, "sound"))
    }

    @Test
    fun exitFinishesTheTrackedActivities() {
        // The endpoint JSON is put in MonitorActivity's static before the fire activity is set up.
        MonitorActivity.endpointID = """{"name":"一号楼"}"""
        val fire = Robolectric.buildActivity(FireMonitorActivity::class.java,
            Intent(app, FireMonitorActivity::class.java).putExtra("endpoint", "ep-01").putExtra("project_id", "lab")
                .putExtra("devices", "[]")).setup().get()

        // exit is expected to finish the activities the application tracks, the fire activity
        // among them.
        EnvpApplication.instance().exit()

        assertTrue(fire.isFinishing)
    }
}
