/*
 * Computes distances in kilometres between latitude/longitude points. distance returns a double
 * from a formula using separate meridian and prime-vertical curvature radii. GetDistance returns a
 * rounded string from the haversine formula on a sphere of radius EARTH_RADIUS metres. The String
 * overloads parse their arguments and delegate to the double versions: distance throws on
 * unparsable text, while GetDistance treats it as 0.
 */
package com.solvivo.util.common;

public class Distance {
	
    private static final double EARTH_RADIUS = 6378137;
    public static final double PI = 3.14159265354;
    private static final double EQUATORIAL_RADIUS = 6378137.0;
    // 将坐标点的经度(纬度)换算为弧度
    private static double rad(double d) {
        return d * Math.PI / 180.0;
    }

    /**
     * 根据两点间的经纬度坐标（String值），计算两点间的距离, 单位：千米
     * Computes the distance between two coordinates in kilometers
     * 
     * @return distance, in kilometers   距离, 单位：千米
     */
    public static double distance(String strLat1, String strLon1, String strLat2, String strLon2) {
    	double lat1 = Double.parseDouble(strLat1);
    	double lon1 = Double.parseDouble(strLon1);
    	double lat2 = Double.parseDouble(strLat2);
    	double lon2 = Double.parseDouble(strLon2);
        return distance(lat1, lon1, lat2, lon2);
    }
    
    /**
     * 根据两点间的经纬度坐标（double值），计算两点间的距离, 单位：千米
     * Computes the distance between two coordinates in kilometers
     * 
     * @return distance, in kilometers   距离, 单位：千米
     */
    public static double distance(double lat1, double lon1, double lat2, double lon2) {
        double ux, uy;
        
        // Without this early return, identical points give ux = 0 and an angular distance of 0, so
        // the alpha step divides 0 by sin(0) and the result is NaN.
        if( lon1 == lon2 && lat1 == lat2 )    // 增加判断：防止经纬度一致时距离误差
        	return 0;
        
        ux = (lon1 - lon2) * 0.017453;    // (lon1-lon2)*PI/180
        uy = (lat1 - lat2) * 0.017453;    // (lat1-lat2)*PI/180

        double umid = (lat1 + lat2) / 2 * 0.017453; // (lat1+lat2)/2*PI/180
        double fEccent = 0.006739496742337;

        // 子午圈曲率半径，6335151.566466321 = 赤道半径 * (1 - fEccent)
        double temp = 1 - fEccent * Math.pow(Math.sin(umid), 2);
        double rho = 6335151.566466321 / Math.pow(temp, 1.5);
        // 卯酉圈曲率半径
        double nu = EQUATORIAL_RADIUS / Math.sqrt(1 - Math.sin(umid) * Math.sin(umid) * fEccent);

        // 球面角距离
        double distance = 2 * Math.asin(Math.sqrt(Math.cos(lat1 * 0.017453) * Math.cos(0.017453 * lat2)
                * Math.pow(Math.sin(ux / 2), 2) + Math.pow(Math.sin(uy / 2), 2)));
        // For points on the same meridian ux = 0, so alpha = 0 and the blended radius on the next
        // line reduces to rho.
        double alpha = Math.asin(Math.cos(0.017453 * lat2) * Math.sin(ux) * 1 / Math.sin(distance));

        double radius = rho * nu / (Math.pow(Math.cos(alpha), 2) * nu + rho * Math.pow(Math.sin(alpha), 2));
        double finalDist = radius * distance;
        return finalDist / 1000;

    }
    
    /**
     * 根据两点间的经纬度坐标（double值），计算两点间的距离, 单位：千米
     * 经度1或纬度1为0时返回null
     */
    public static String GetDistance(double lng1, double lat1, double lng2, double lat2) {
    	String s = null;
    	// Either first coordinate being exactly 0, including a value getDouble could not parse,
    	// returns null instead of a distance.
    	if(lng1 != 0 && lat1 != 0){
	    		double radLat1 = rad(lat1);
	            double radLat2 = rad(lat2);
	            double a = radLat1 - radLat2;
	            double b = rad(lng1) - rad(lng2);
	            double s1 = 2 * Math.asin(Math.sqrt(Math.pow(Math.sin(a / 2), 2) + Math.cos(radLat1) * Math.cos(radLat2)
	                    * Math.pow(Math.sin(b / 2), 2)));
	            s1 = s1 * EARTH_RADIUS;
	            // 保留四位小数（米），再换算为千米
	            s1 = Math.round(s1 * 10000) / 10000.0 / 1000;
	            s = String.valueOf(s1);
    	}
        return s;
    }

    /**
     * 根据两点间的经纬度坐标（String值），计算两点间的距离, 单位：千米
     * 参数为String类型，无法解析时按0处理
     */
    public static String GetDistance(String strLng1, String strLat1, String strLng2, String strLat2) {
        return GetDistance(getDouble(strLng1), getDouble(strLat1),
        		getDouble(strLng2), getDouble(strLat2));
    }
    
    
    /**
     * Returns 0 for null or unparsable text, since Double.valueOf throws and the exception is
     * swallowed.
     */
    public static double getDouble(String str){
    	double rs = 0;
    	try{
    		rs = Double.valueOf(str);
    	}catch(Exception e){
    	}
    	return rs;
    }
    
    
}
