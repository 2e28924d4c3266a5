package com.calbevia;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class Utils implements DBConstants {
	/**
	 * Shared two-decimal format, e.g. 3.1 becomes "3.10".
	 */
	static final DecimalFormat formatter = new DecimalFormat("0.00");
	
	public static boolean isOnline(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();  
	    // A connection that is still being established also counts as online.
	    if (netInfo != null && netInfo.isConnectedOrConnecting()) {  
	    	return true;
    	}
	    return false;
	}
	
	/**
	 * Returns null if the connection or JSON parsing fails; callers catch the resulting
	 * NullPointerException. The body is read as UTF-8.
	 */
	public static JSONObject callWebService(String request) {
        InputStream is = null;
        JSONObject jObj = null;
 
        // making HTTP request
        try {
        	URL aURL = new URL(request);
            
			HttpURLConnection conn = (HttpURLConnection) aURL.openConnection();
			conn.setRequestMethod("GET");
			
			is = new BufferedInputStream(conn.getInputStream());
			
        } catch (IOException e) {
            e.printStackTrace();
        } 
 
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"), 8);
            StringBuilder sb = new StringBuilder();
            String line = null;
            while ((line = reader.readLine()) != null) {
                sb.append(line + "\n");
            }
            is.close();
            String json = sb.toString();
            jObj = new JSONObject(json);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return jObj;
    }
	
	/**
	 * Parse informations from weather to TempInfo object.
	 * @param weather 
	 * @return
	 * @throws JSONException
	 */
	public static TempInfo parseInfo(JSONObject weather) throws JSONException{
		// dt, main, wind, clouds and sys are required, and a missing one throws JSONException.
		// name, id, country, rain, snow, coord and weather are optional.
		final TempInfo ti = new TempInfo();
		/**Parse JSON.*/
		/**Parse City name.*/
		if(weather.has("name"))
			ti.city = weather.getString("name");
		/**Parse City id.*/
		if(weather.has("id"))
			ti.cid = weather.getLong("id");
		/**Parse Date.*/
		ti.time = weather.getLong("dt");
		
		/**Parse Main (tempe,...).*/
		final JSONObject temp = weather.getJSONObject("main");
		ti.temp = temp.getDouble("temp");
		ti.temp_min= temp.getDouble("temp_min");
		ti.temp_max = temp.getDouble("temp_max");
		// Pressure is truncated to an int, e.g. 1013.7 becomes 1013.
		ti.pressure = (int)temp.getDouble("pressure");
		ti.humidity = temp.getDouble("humidity");
		
		/**Parse wind (speed, deg).*/
		final JSONObject wind = weather.getJSONObject("wind");
		ti.wind_speed = wind.getDouble("speed");
		ti.wind_deg = wind.getDouble("deg");
		
		/**Cloudiness*/
		ti.cloudiness = weather.getJSONObject("clouds").getDouble("all");
		
		/**Parse Country name.*/
		final JSONObject sys = weather.getJSONObject("sys");
		if(sys.has("country"))
			ti.country = sys.getString("country");
		
		/**Rain and snow*/
		boolean isRain = false;
		// Only the first key is used, e.g. {"3h":1.5} gives "rain-3h#1.50". Snow is read only when
		// rain produced nothing.
		if(weather.has("rain")){
			JSONObject rain = weather.getJSONObject("rain");
			
			Iterator<String> keys = rain.keys();
			
			if(keys.hasNext() == true){
				try {
					String key = keys.next();
					ti.rain =  "rain-" + key + "#" + formatter.format(rain.getDouble(key));
					isRain = true;
				} catch (Exception e) {
					e.printStackTrace();
				}
			} 			
		}
		if(isRain == false && weather.has("snow")){
			JSONObject snow = weather.getJSONObject("snow");
			
			Iterator<String> keys = snow.keys();
			
			if(keys.hasNext() == true){
				try {
					String key = keys.next();
					ti.rain =  "snow-" + key + "#" + formatter.format(snow.getDouble(key));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		
		/**Coord*/
		JSONObject detail = new JSONObject();
		// descrip stores the coord object plus a "desc" field as a JSON string. When there is no
		// coord, it holds only desc.
		if(weather.has("coord")){
			detail = weather.getJSONObject("coord");
		}
		
		/**Get icon, weather*/
		if(weather.has("weather")){
			// Only the first weather entry supplies the description and icon.
			final JSONObject object = weather.getJSONArray("weather").getJSONObject(0);
			detail.put("desc", object.getString("description"));
			ti.descrip = detail.toString();
			ti.icon = object.getString("icon");
		}
		return ti;
	}
	
	/**
	 * Get information from id list.
	 * @param idList List ids.
	 * @param dbq DBQuery with updaTemp function: update data.
	 */
	public static void getInfoByIds(String idList, DBQuery dbq){
		try {
			// Each entry in the response list updates its row by city id.
			final JSONObject json = Utils.callWebService(URL_LIST + idList + URL_ID);
			final JSONArray list = json.getJSONArray("list");
			
			for(int i = 0; i < list.length(); i++){
				// An entry that fails to parse is skipped; the others are still updated.
				try {
					final JSONObject weather = list.getJSONObject(i);
					// Parse weather.
					final TempInfo ti = parseInfo(weather);
					// Update data.
					dbq.updateTemp(ti);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
		} catch (JSONException|NullPointerException e) {
			e.printStackTrace();
		}
	}
		
	/**
	 * Get informartion by city name.
	 * @param id id in database.
	 * @param city city name.
	 * @param dbq DBQuery with updateCTid function: update data.
	 */
	public static void getInfoByCity(int id, String city, DBQuery dbq){
		// Get data by city name.
		String encodedCity;
		try {
			// URLEncoder turns spaces into "+", which is replaced with %20, e.g. "New York"
			// becomes "New%20York".
			encodedCity = URLEncoder.encode(city, "UTF-8").replace("+", "%20");
		} catch (UnsupportedEncodingException e) {
			encodedCity = city.replaceAll(" ", "%20");
		}
		String uri = URL_INFO + encodedCity + URL_ID;
		final JSONObject weather = Utils.callWebService(uri);
		try {
			final TempInfo ti = parseInfo(weather);
			// The database row id is attached so updateCTid targets the existing row.
			ti.id = id;
			// Update data.
			dbq.updateCTid(ti);
		} catch (JSONException|NullPointerException e) {
			e.printStackTrace();
		} 
	}
	
	/**
	 * Changing temperature unit. Kel to Cel.
	 * @param kel Temperature in Kel unit.
	 * @return Cel string.
	 */
	public static String getCelcius(double kel){
		// 300 K gives 300 - 273.15 = 26.85, shown as "26.85°C".
		String cel = formatter.format(kel - 273.15);
		return cel + '\u00B0' + "C";
	}
	
	/**
	 * Changing temperature unit. Kel to Far.
	 * @param kel Temperature in Kel unit.
	 * @return Far
	 */
	public static String getFahrenheit(double kel){
		// 300 K gives 1.8 * 26.85 + 32 = 80.33, shown as "80.33°F".
		String far = formatter.format(1.8 * (kel - 273.15) + 32);
		return far + '\u00B0' + "F";
	}
	
	/**
	 * Dp to Pix.
	 * @param con
	 * @param dp
	 * @return
	 */
	public static float dpToPix(Context con, float dp){
		float density = con.getResources().getDisplayMetrics().density;
		// 10 dp at density 2.0 gives 20 px.
		return (dp * density);
	}
}
