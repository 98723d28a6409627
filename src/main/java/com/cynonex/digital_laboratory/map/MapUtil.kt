/*
 * Turns a pan and tilt reading into a destination coordinate and hands it to an installed map app
 * as a route request. goto_ parses the JSON config, and calcDest turns the tilt into a ground
 * distance from a fixed start point. computerThatLonLat then moves that distance along the bearing
 * on the ellipsoid defined by the private constants. One of toGaoDeRoute, toTenCent or
 * toBaiDuDirection builds an app-specific URI and starts an activity for it. getMapApps reports
 * which of the three supported apps are present, so a caller can offer only those names to goto_.
 */
package com.cynonex.digital_laboratory.map

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.text.TextUtils
import android.util.Log
import com.cynonex.digital_laboratory.EnvpApplication
import com.cynonex.digital_laboratory.monitor.MidwareHelper
import org.json.JSONObject

object MapUtil {
    /**
     * Ellipsoid constants used only by computerThatLonLat. flattening equals (semiMajorAxis -
     * semiMinorAxis) / semiMajorAxis, that is 21384.6858 / 6378137 ≈ 0.0033528.
     */
    private const val semiMajorAxis = 6378137.0
    private const val semiMinorAxis = 6356752.3142
    private const val flattening = 0.0033528106643315515
    /**
     * Multiplier in calcDest that scales the tangent of the tilt angle into the distance in
     * metres.
     */
    private const val heightBuilding = 57.900000000000006

    /**
     * Package names that isInstalled looks for. getMapApps maps the first three to the short names
     * that goto_ switches on.
     */
    val GAODE_MAP = "com.autonavi.minimap"
    val BAIDU_MAP = "com.baidu.BaiduMap"
    val TENXUN_MAP = "com.tencent.map"
    val GOOGLE_MAP = "com.google.android.apps.maps"

    /**
     * Scans the full list of installed applications for an exact package-name match and stops at
     * the first hit. A null or empty name returns false without querying the PackageManager.
     */
    private fun isInstalled(context: Context, packageName: String?): Boolean {
        if (TextUtils.isEmpty(packageName)) return false
        var isInstalled = false

        val packageManager = context.packageManager

        val packageInfoList = packageManager.getInstalledApplications(0)
        for (i in packageInfoList) {
            if (packageName==i.packageName) {
                isInstalled = true
                break
            }
        }

        return isInstalled
    }

    //遍历地图软件，返回手机安装了哪些地图软件应用
    fun getMapApps(): ArrayList<String> {
        // Names are added in the order of the checks below. An empty list means none of the three
        // apps was found.
        val apps: ArrayList<String> = java.util.ArrayList<String>()
        if (isInstalled(EnvpApplication.instance(), MapUtil.GAODE_MAP)) {
            apps.add("gaode")
        }
        if (isInstalled(EnvpApplication.instance(), MapUtil.BAIDU_MAP)) {
            apps.add("baidu")
        }
        if (isInstalled(EnvpApplication.instance(), MapUtil.TENXUN_MAP)) {
            apps.add("tengxun")
        }
        return apps
    }

    /**
     * config must hold the integer fields pan and title and the string field endpoint.
     * JSONObject.getInt and getString throw JSONException when one is missing or of the wrong
     * type, before any map app is started.
     */
    fun goto_(map: String, config: String) {
        val json = JSONObject(config)
        val pan = json.getInt("pan")
        val title = json.getInt("title")
        val toendpoint = json.getString("endpoint")
        MidwareHelper.getEndpoint(toendpoint)
        // 起点使用固定经纬度
        val dest = calcDest(pan, title, 103.785409, 30.667445)
        // dest.first is the longitude and dest.second the latitude, so every branch below passes
        // them in latitude-first order.
        Log.d("MAP", "lon: ${dest.first}, lat: ${dest.second}")
        // A map name other than gaode, tengxun or baidu matches no branch, so nothing is launched.
        when(map) {
            "gaode" -> toGaoDeRoute(EnvpApplication.instance(), "数字实验室",null, null, null, null, null, dest.second, dest.first,"","0","0")
            "tengxun" -> toTenCent(EnvpApplication.instance(),  "drive","", "", "","${dest.second},${dest.first}")
            "baidu" -> toBaiDuDirection(EnvpApplication.instance(),"","${dest.second},${dest.first}", "driving", "成都市", "","温江区","", "", "","wgs84")
        }
    }

    //1、计算目的地-------------------------------------------------------------------------
    //首先要明确坐标表面的概念：自然（仰角）和正北（azimuth方位角 =     compass方位角+南北差角）
    //明确地图：地图范围内都根据经纬度变化一度直线距离大致相同规律:1度约为(2*3.14*6371004/360)=111195 米
    /**
     * 根据当前站点经纬度计算目标点的经纬度
     * @param pan int 方位角，正北为0，顺逆时针，360为一圈
     * @param title int 从水平方向仰角转动的总度数
     * @return Pair 目标点的经度和纬度
     */
    private fun calcDest(pan: Int, title: Int, homeLon:Double, homeLat: Double): Pair<String, String> { //方位角
        // title is in hundredths of a degree, so 4500 gives tan(45 degrees) = 1. That times
        // heightBuilding is the distance in metres handed on.
        val d = Math.tan(Math.toRadians((90*100-title)/100.toDouble())) * heightBuilding
        // pan is divided by 1000 to give the bearing in degrees clockwise from north, so pan 90000
        // gives 90, due east. With title 6000 the angle is (9000 - 6000) / 100 = 30 degrees, and
        // tan 30° ≈ 0.577 × 57.9 gives about 33.4 metres. Title 9000 gives distance 0, so the
        // destination equals the start.
        val dest = computerThatLonLat(homeLon, homeLat, pan/1000.toDouble(), d)
        Log.d("calcDest", "lon: ${dest.first}, lat: ${dest.second}")
        return dest
    }

    /**
     * 根据经纬度，大地坐标系方位角与距离计算另一点的经纬度
     * @param lon
     *            经度
     * @param lat
     *            纬度
     * @param brng
     *            方位角
     * @param dist
     *            距离(米)
     * @return 另一点的经度和纬度
     */
    fun computerThatLonLat(lon: Double, lat: Double, brng: Double, dist: Double): Pair<String, String>
    {
        // Solves the direct problem on the ellipsoid: from a start point, a bearing in degrees and
        // a distance in metres, it finds the end point and returns (longitude, latitude) as
        // Double.toString strings. tanU1 is the reduced latitude, from (1 - flattening) times
        // tan(lat).
        var alpha1 = rad(brng) //顺时针角度转弧度
        val sinAlpha1 = Math.sin(alpha1)
        val cosAlpha1 = Math.cos(alpha1)
        val tanU1 = (1 - flattening) * Math.tan(rad(lat))
        val cosU1 = 1 / Math.sqrt(1 + tanU1 * tanU1)
        val sinU1 = tanU1 * cosU1
        // sigma1 is the angular distance on the auxiliary sphere from the equator to the start
        // point along the bearing.
        val sigma1 = Math.atan2(tanU1, cosAlpha1)
        val sinAlpha = cosU1 * sinAlpha1
        val cosSqAlpha = 1 - sinAlpha * sinAlpha
        // uSq depends on the bearing through cosSqAlpha. A and B are series coefficients in it
        // that convert metres into angle on the auxiliary sphere.
        val uSq = cosSqAlpha * (semiMajorAxis * semiMajorAxis - semiMinorAxis * semiMinorAxis) / (semiMinorAxis * semiMinorAxis)
        val A = 1 + uSq / 16384 * (4096 + uSq * (-768 + uSq * (320 - 175 * uSq)))
        val B = uSq / 1024 * (256 + uSq * (-128 + uSq * (74 - 47 * uSq)))
        var sigma = dist / (semiMinorAxis * A) //sigma椭圆圆弧长/半径椭球短轴长,下面P都为(sigma,sigma2m,cos2sigma) 的参数
        // sigmaP starts at 2π only so that it differs from sigma and the loop runs at least once.
        var sigmaP = 2 * Math.PI
        var deltaSigma = 0.0
        var cos2SigmaM = 0.0
        var sinSigma = 0.0
        var cosSigma = 0.0
        // Repeats sigma = dist / (semiMinorAxis·A) + deltaSigma until two successive values differ
        // by no more than 1e-12 radians. For zero distance, the first pass gives sigma 0 and
        // sinSigma 0, so lat2 works back to lat and L to 0, and the end point equals the start.
        while (Math.abs(sigma - sigmaP) > 1e-12) {
            cos2SigmaM = Math.cos(2 * sigma1 + sigma)
            sinSigma = Math.sin(sigma)
            cosSigma = Math.cos(sigma)
            deltaSigma = B * sinSigma * (cos2SigmaM + B / 4 * (cosSigma * (-1 + 2 * cos2SigmaM * cos2SigmaM) - B / 6 * cos2SigmaM * (-3 + 4 * sinSigma * sinSigma) * (-3 + 4 * cos2SigmaM * cos2SigmaM)))
            // The previous value must be kept before sigma is recomputed, since the loop test
            // compares the two.
            sigmaP = sigma
            sigma = dist / (semiMinorAxis * A) + deltaSigma
        }

        // Rebuilds the end latitude from the converged sigma, and lambda is the longitude change
        // on the auxiliary sphere.
        val x = sinU1 * sinSigma - cosU1 * cosSigma * cosAlpha1
        val lat2Rad = Math.atan2(sinU1 * cosSigma + cosU1 * sinSigma * cosAlpha1, (1 - flattening) * Math.sqrt(sinAlpha * sinAlpha + x * x))
        val lambda = Math.atan2(sinSigma * sinAlpha1, cosU1 * cosSigma - sinU1 * sinSigma * cosAlpha1)
        val C = flattening / 16 * cosSqAlpha * (4 + flattening * (4 - 3 * cosSqAlpha))
        // L corrects lambda for the flattening to give the true longitude difference in radians,
        // which deg converts before it is added to the start longitude.
        val L = lambda - (1 - C) * flattening * sinAlpha * (sigma + C * sinSigma * (cos2SigmaM + C * cosSigma * (-1 + 2 * cos2SigmaM * cos2SigmaM)))
        // 反方位角（未使用）
        val revAz = Math.atan2(sinAlpha, -x)
        val lon2d = lon + deg(L)
        val lat2d=  deg(lat2Rad)
        val lon2 =lon2d.toString()
        val lat2 =lat2d.toString()
         return Pair(lon2,lat2)
    }
    //弧度转角度(deg=degree)
    private fun deg(x: Double) = (x * 180 / Math.PI)
    //角度转弧度
    private fun rad(d: Double) = d * Math.PI / 180.0


    //2、到高德路径--------------------------------------------------------------
    /**
     * sourceApplication	String	必填	第三方调用应用名称。如为非必填，建议填入规范名称，如(高德地图，石家庄中心店)等
     * sid	String	非必填	起点POIID。如果属于POI点，建议填写，更为精确。
     * slat	double	必填	起点纬度，起点如果有POIID，不需要填写；如果是地图上勾选的点，或者其他来源起点，请传入经纬度。
     * slon	double	必填	起点经度。
     * sname	String	非必填	起点名称，非必填，不传入时以地图上实际落点名称为准。
     * did	String	非必填	终点POIID。如果属于POI点，建议填写，更为精确。
     * dlat	double	必填	终点纬度，终点如果有POIID，不需要填写；如果是地图上勾选的点，或者其他来源终点，请传入经纬度。
     * dlon	double	必填	终点经度。
     * dname	String	必填	终点名称。
     * dev	int	必填	是否偏移（0:lat 和lon 是已经加密后的,不需要国测加密；1:需要国测加密）
     * t	int	必填	傻瓜调用=0，说明调用方只想利用高德的发现能力找到目的地并发起查路。
    非傻瓜则必需设定。
    可能的值1.驾车  2.公交  3.步行  4.骑行

     */
    fun toGaoDeRoute(
        context: Context,
        sourceApplication: String?, sid: String?,
        sla: String?, slon: String?, sname: String?, did:String?,
        dlat: String?, dlon: String?, dName: String?, dev:String?, t:String?,

        ) {
        // Builds an androidamap route URI. The optional start and POI fields are added only when
        // non-empty. dlat, dlon, dName, dev and t are always appended, and StringBuffer writes a
        // null among them as the text null. goto_ passes only the destination, with an empty
        // dName, dev 0 and t 0.
        var stringBuffer = StringBuffer("androidamap://route/plan?sourceApplication=")
        stringBuffer.append(sourceApplication)
        if (!TextUtils.isEmpty(sid)) {
            stringBuffer.append("&sid=")
            stringBuffer.append(sid)
        }
        if (!TextUtils.isEmpty(sla)) {
            stringBuffer.append("&sla=")
            stringBuffer.append(sla)
        }
        if (!TextUtils.isEmpty(sla)) {
            stringBuffer.append("&sla=")
            stringBuffer.append(sla)
        }
        if (!TextUtils.isEmpty(slon)) {
            stringBuffer.append("&slon=")
            stringBuffer.append(slon)
        }
        if (!TextUtils.isEmpty(sname)) {
            stringBuffer.append("&sname=")
            stringBuffer.append(sname)
        }
        if (!TextUtils.isEmpty(did)) {
            stringBuffer.append("&did=")
            stringBuffer.append(did)
        }
        stringBuffer.append("&dlat=").append(dlat).append("&dlon=").append(dlon).append("&dName=")
            .append(dName).append("&dev=").append(dev).append("&t=").append(t)


        // startActivity throws ActivityNotFoundException if no installed app handles the scheme,
        // which a caller can check first with getMapApps.
        val intent = Intent()
        intent.action = Intent.ACTION_VIEW
        intent.addCategory(Intent.CATEGORY_DEFAULT)
        intent.data = Uri.parse(stringBuffer.toString())
        // FLAG_ACTIVITY_NEW_TASK lets the start succeed from a Context that is not an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }


    //3、到百度路径--------------------------------------------------------------
    /**
     *  方法名：  toBaiDuDirection
     *  功能描述：  调起百度    导航
     *   @param origin   起点
     *   @param destination  终点
     *   @param mode     导航方式（ 可选参数  [transit,driving,navigation,walking,riding]）     transit:公共交通    driving:驾车   navigation:导航     walking:步行   riding:骑行
     *   @param region   区域 （ 可选参数  [ 默认搜索全国]）
     *   @param origin_region  起点区域  （ 可选参数 ）
     *   @param destination_region 终点区域   （ 可选参数 ）
     *   @param sy   交通工具参数  （可选参数 ）
     *   @param index  交通工具参数  （可选参数 ）
     *   @param target 是否发起多条导航的参数 （ 可选参数 ）
     *   @param coord_type  返回规划结果的坐标系  可选值[bd09ll (百度经纬度),wgs84]
     */
    private fun toBaiDuDirection(
        context: Context,
        origin: String?,
        destination: String?,
        mode: String?,
        region: String?,
        origin_region: String?,
        destination_region: String?,
        sy: String?, index: String?, target: String?, coord_type: String?

    ) {
        // Starts the baidumap direction URI with mode, then adds origin and destination only when
        // non-empty. goto_ sends an empty origin and a "lat,lon" destination with coord_type
        // wgs84.
        var stringBuffer = StringBuffer("baidumap://map/direction?mode=")
        stringBuffer.append(mode)
        var is1 = false
        var is2 = false

        if (!TextUtils.isEmpty(origin)) {
            stringBuffer.append("&origin=$origin")
            is1=true
        }
        if (!TextUtils.isEmpty(destination)) {
            stringBuffer.append("&destination=$destination")
            is2=true
        }
        // With neither origin nor destination there is no route to plan, so the method only logs
        // and returns without starting anything. The optional fields below are added only after
        // this check.
        if (is1 == false && is2==false) {
            Log.d("导航", "没有目的地和其实地")
            return
        }else{
            if (!TextUtils.isEmpty(region)) {
                stringBuffer.append("&region=$region")
            }
            if (!TextUtils.isEmpty(origin_region)) {
                stringBuffer.append("&origin_region=$origin_region")
            }
            if (!TextUtils.isEmpty(destination_region)) {
                stringBuffer.append("&destination_region=$destination_region")
            }
            if (!TextUtils.isEmpty(sy)) {
                stringBuffer.append("&sy=$sy")
            }
            if (!TextUtils.isEmpty(index)) {
                stringBuffer.append("&index=$index")
            }
            if (!TextUtils.isEmpty(target)) {
                stringBuffer.append("&target=$target")
            }
            if (!TextUtils.isEmpty(coord_type)) {
                stringBuffer.append("&coord_type=$coord_type")
            }
            // Unlike the other two builders, this intent sets no action or category, only the data
            // URI and the new-task flag.
            var intent = Intent()
            intent.data = Uri.parse(stringBuffer.toString())
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)

        }
    }




    //4、到腾讯路径规划-------------------------------------------------------------------------
    /**
     *腾讯路径规划API，起点、终点无需输入文字，起点支持地图坐标点、详细地址或自身定位，终点支持POI或地图坐标采用WGS84坐标系统
     * type	String	非必填	路径模式（[bus,drive,walk,ucar,taxi]」对应公交路线、驾车路线、步行路线、代驾模式和打车模式。）
     * from	String	非必填	起点名称，不传入时以地图上实际落点名称为准。
     * fromcoord	String	必填	起点坐标，可传入地图坐标、输入提示关联检索词POI的ID或经纬度（格式：纬度,经度），起点如果有POIID，不需要填写；如果是地图上勾选的点，或者其他来源起点，请传入经纬度。
     * to	String	必填	终点名称。
     * tocoord	String	必填	终点坐标，可传入地图坐标、输入提示关联检索词POI的ID或经纬度（格式：纬度,经度）

     */
    fun toTenCent(
        context: Context,
        type: String?,
        fromName:String,
        fromcoord: String,
        toName: String,
        tocoord: String
    ) {
        // An empty or null type falls back to drive, so the URI always carries a route mode.
        var stringBuffer = StringBuffer("qqmap://map/routeplan?type=").append(if (TextUtils.isEmpty(
                type
            )
        ) "drive" else type)
        // Each of the four endpoint fields is appended only when non-empty. goto_ sends only
        // tocoord, as "lat,lon".
        if (!TextUtils.isEmpty(fromName)) {
            stringBuffer.append("&from=$fromName")
        }
        if (!TextUtils.isEmpty(fromcoord)) {
            stringBuffer.append("&fromcoord=$fromcoord")
        }
        if (!TextUtils.isEmpty(toName)) {
            stringBuffer.append("&to=$toName")
        }
        if (!TextUtils.isEmpty(tocoord)) {
            stringBuffer.append("&tocoord=$tocoord")
        }
        // referer and coord_type=1 are added to every request, whatever the arguments.
        stringBuffer.append("&referer=数字实验室").append("&coord_type=1")
        var intent = Intent()
        intent.action = Intent.ACTION_VIEW
        intent.addCategory(Intent.CATEGORY_DEFAULT)
        intent.data = Uri.parse(stringBuffer.toString())
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }

}
