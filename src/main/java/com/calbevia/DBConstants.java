/*
 * Shared constants: request URL pieces for the weather service, the preference key for the chosen
 * country, and the database file, table and column names. Classes implement this interface so they
 * can use the names unqualified.
 */
package com.calbevia;

interface DBConstants
{
	String URL_INFO = "http://api.openweathermap.org/data/2.5/weather?q=";
	/**
	 * String.format fills %1$s with latitude and %2$s with longitude.
	 */
	String URL_CORDS = "http://api.openweathermap.org/data/2.5/weather?lat=%1$s&lon=%2$s";
	String URL_FIND = "http://api.openweathermap.org/data/2.5/find?q=";
	/**
	 * Appended last when Add builds its request URLs.
	 */
	String URL_ID = "&APPID=YOUR_OPENWEATHERMAP_APP_ID";
	String URL_LIST = "http://api.openweathermap.org/data/2.5/group?id=";
	String URL_5_3_FC = "http://api.openweathermap.org/data/2.5/forecast?id=";
	String URL_ICON = "http://openweathermap.org/img/w/";
	String KEY_COUNTRY_CODE = "CountryCode";
	String DB_NAME = "temp.sqlite";
	String TABLE = "temps";

	String TEMP = "temp";
	String TMIN = "t_min";
	String TMAX = "t_max";
	String PRESSURE = "pressure";
	String HUMID = "humidity";
	String WSPEED = "wind_speed";
	String WDEG = "wind_deg";
	String CLOUD = "clouds";
	String DES = "descrip";
	String RAIN = "rain";
	String TIME = "time";
	String ICON = "icon";
	String CTID = "ctid";
	String NAME = "name";
	String ID = "id";
	String OP_FIND = "&type=like&mode=json";

}
