/*
 * Checks Utils.parseInfo on a fixed weather reading, and the Kelvin conversions.
 */
package com.calbevia;

import static org.junit.Assert.assertEquals;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;

public class UtilsTest extends Device {
	/**
	 * Builds a reading with main, wind, clouds and an empty sys, and appends extra before the
	 * closing brace, so each case adds only the fields it tests.
	 */
	static TempInfo parse(String extra) throws JSONException {
		return Utils.parseInfo(new JSONObject("{\"dt\":1700000000,\"main\":{\"temp\":280,\"temp_min\":279,\"temp_max\":281,"
				+ "\"pressure\":1013.7,\"humidity\":70},\"wind\":{\"speed\":3,\"deg\":200},\"clouds\":{\"all\":40},\"sys\":{}" + extra + "}"));
	}

	@Test
	public void parseInfoReadsRainThenSnowAndLeavesMissingFieldsAtDefaults() throws JSONException {
		// When both rain and snow are given, rain wins, and the amount is written with two
		// decimals, 1.5 as 1.50.
		assertEquals("rain-3h#1.50", parse(",\"rain\":{\"3h\":1.5},\"snow\":{\"3h\":2}").rain);
		assertEquals("snow-3h#0.25", parse(",\"snow\":{\"3h\":0.25}").rain);
		TempInfo bare = parse("");
		// With no name, id, country or rain, the fields keep their defaults; pressure 1013.7 is
		// stored as 1013, cut rather than rounded.
		assertEquals("rain#0.00|||0|1013", bare.rain + "|" + bare.city + "|" + bare.country + "|" + bare.cid + "|" + bare.pressure);
		assertEquals("", bare.descrip);
		// descrip becomes JSON that carries coord's lat and lon and the weather's description.
		TempInfo full = parse(",\"name\":\"Oslo\",\"id\":7,\"coord\":{\"lat\":59.9,\"lon\":10.7},\"weather\":[{\"description\":\"mist\",\"icon\":\"50d\"}]");
		assertEquals("Oslo 7 50d", full.city + " " + full.cid + " " + full.icon);
		assertEquals("mist", new JSONObject(full.descrip).getString("desc"));
		assertEquals(59.9, new JSONObject(full.descrip).getDouble("lat"), 0);
	}

	@Test(expected = JSONException.class)
	public void parseInfoNeedsMain() throws JSONException {
		// A reading with no main makes parsing throw JSONException.
		Utils.parseInfo(new JSONObject("{\"dt\":1,\"wind\":{\"speed\":1,\"deg\":1},\"clouds\":{\"all\":1},\"sys\":{}}"));
	}

	@Test
	public void convertsKelvin() {
		// Celsius is K − 273.15 and Fahrenheit is that × 9/5 + 32: 300 gives 26.85 and 80.33, and
		// 0 gives −273.15 and −459.67.
		assertEquals("26.85°C 80.33°F", Utils.getCelcius(300) + " " + Utils.getFahrenheit(300));
		assertEquals("-273.15°C -459.67°F", Utils.getCelcius(0) + " " + Utils.getFahrenheit(0));
	}
}
