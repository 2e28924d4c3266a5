/*
 * A plain record of one place's weather, filled by Utils.parseInfo and read by Temp; temperatures
 * are in Kelvin, and Utils converts them for display.
 */
package com.calbevia;

import java.util.ArrayList;

public class TempInfo {
	int id;
	long cid;
	long time = 0;
	double temp = 0, temp_min = 0, temp_max = 0;
	int pressure = 0;
	double humidity = 0, wind_speed = 0, wind_deg = 0, cloudiness = 0;
	boolean isSelected = false;
	String rain = "rain#0.00";
	String descrip = "";
	
	final ArrayList<TempInfo> forecastData = new ArrayList<TempInfo>();
	String icon ="", city = "", country = "";
}
