/*
 * Tests MapUtil's map app detection, the routes it opens in each map app and the point computation
 * behind them. routeTo routes to ep-01 with a fixed pan and title and reads back the started URI.
 * metresFromHome measures the routed point's distance from homeLat and homeLon.
 */
package com.cynonex.digital_laboratory.map

import android.content.Context
import android.content.pm.PackageInfo
import android.location.Location
import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MapUtilTest {
    private val app = RuntimeEnvironment.getApplication()
    private val homeLon = 103.785409
    private val homeLat = 30.667445

    private fun install(packageName: String) =
        shadowOf(app.packageManager).installPackage(PackageInfo().also { it.packageName = packageName })

    private fun routeTo(map: String): Uri {
        MapUtil.goto_(map, """{"pan":90000,"title":4500,"endpoint":"ep-01"}""")
        // Each route starts one activity; reading nextStartedActivity also removes it from the
        // started queue.
        return shadowOf(app).nextStartedActivity.data!!
    }

    private fun metresFromHome(lat: String, lon: String): Float {
        val result = FloatArray(1)
        Location.distanceBetween(homeLat, homeLon, lat.toDouble(), lon.toDouble(), result)
        return result[0]
    }

    @Test
    fun getMapAppsListsTheInstalledMaps() {
        assertEquals(emptyList<String>(), MapUtil.getMapApps())

        install(MapUtil.GAODE_MAP)
        install(MapUtil.BAIDU_MAP)
        install(MapUtil.TENXUN_MAP)
        assertEquals(listOf("gaode", "baidu", "tengxun"), MapUtil.getMapApps())
    }

    @Test
    fun gotoRoutesEachMapToTheBuildingSeenAtPanAndTitle() {
        // Title 4500 is 45 degrees down from the building's 57.9 m; pan 90000 is due east.
        val gaode = routeTo("gaode")
        assertEquals("androidamap", gaode.scheme)
        // At 45 degrees down, the ground distance equals the 57.9 m height.
        assertEquals(57.9f, metresFromHome(gaode.getQueryParameter("dlat")!!, gaode.getQueryParameter("dlon")!!), 0.1f)
        // Due east keeps latitude, so dlat equals homeLat to 1e-6 while all 57.9 m lie in
        // longitude.
        assertEquals(homeLat, gaode.getQueryParameter("dlat")!!.toDouble(), 1e-6)

        // The tengxun route carries the point as "lat,lon" in tocoord.
        val (tencentLat, tencentLon) = routeTo("tengxun").getQueryParameter("tocoord")!!.split(",")
        assertEquals(57.9f, metresFromHome(tencentLat, tencentLon), 0.1f)

        val baidu = routeTo("baidu")
        assertEquals("baidumap", baidu.scheme)
        // baidu is told the point is wgs84, and destination holds "lat,lon".
        assertEquals("wgs84", baidu.getQueryParameter("coord_type"))
        val (baiduLat, baiduLon) = baidu.getQueryParameter("destination")!!.split(",")
        assertEquals(57.9f, metresFromHome(baiduLat, baiduLon), 0.1f)

        // An unknown map name starts nothing.
        MapUtil.goto_("google", """{"pan":0,"title":4500,"endpoint":"ep-01"}""")
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun computerThatLonLatRules() {
        // A distance of 0 returns the start point whatever the angle.
        val (lon, lat) = MapUtil.computerThatLonLat(homeLon, homeLat, 37.0, 0.0)
        assertEquals(homeLon, lon.toDouble(), 1e-9)
        assertEquals(homeLat, lat.toDouble(), 1e-9)

        // Angle 0 with 1000 m moves due north: longitude is exactly unchanged and the point lies
        // 1000 m away.
        val (northLon, northLat) = MapUtil.computerThatLonLat(homeLon, homeLat, 0.0, 1000.0)
        assertEquals(homeLon, northLon.toDouble(), 0.0)
        assertEquals(1000f, metresFromHome(northLat, northLon), 0.5f)
    }

    @Test
    fun routeUrlRules() {
        // Even with empty fields the tengxun URL asks for a drive route.
        MapUtil.toTenCent(app, null, "", "", "", "30.6,103.7")
        assertEquals("drive", shadowOf(app).nextStartedActivity.data!!.getQueryParameter("type"))

        // toBaiDuDirection is reached by reflection with isAccessible; it takes a Context and ten
        // Strings.
        val baidu = MapUtil::class.java.getDeclaredMethod("toBaiDuDirection", Context::class.java,
            *Array(10) { String::class.java }).apply { isAccessible = true }
        // With these empty fields it starts no activity.
        baidu.invoke(MapUtil, app, "", "", "driving", "成都市", "", "", "", "", "", "wgs84")
        assertNull(shadowOf(app).nextStartedActivity)
    }
}
