/*
 * Opens the detail screen for one stored Paris reading and checks how it shows temperature, wind,
 * rain or snow, the map marker and the forecast strip. open stores the reading with the rain
 * string a test passes, launches Temp and taps its first row, so every test starts from that one
 * row. shown and strip read single views of the detail screen. resource gives the drawable
 * resource id behind an image or a view's background.
 */
package com.calbevia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Matrix;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;

public class DetailTest extends Device {
	DetailActivity detail;

	void open(String rain) {
		// 290.15 K is chosen to give exactly 17.00°C and 62.60°F; the time is the current time in
		// seconds.
		TempInfo ti = reading("Paris", "fr", 3001, 290.15, System.currentTimeMillis() / 1000, "10d");
		ti.humidity = 81;
		ti.pressure = 1012;
		ti.wind_speed = 5;
		ti.wind_deg = 90;
		// rain holds a kind and an amount split by '#', and descrip holds JSON with lat, lon and
		// desc that feed the marker and the description text.
		ti.rain = rain;
		ti.descrip = "{\"lat\":48.86,\"lon\":2.35,\"desc\":\"light rain\"}";
		store(ti);
		Temp temp = launch();
		((ViewGroup) temp.findViewById(R.id.list)).getChildAt(0).performClick();
		detail = next(temp);
	}

	String shown(int id) {
		return text(detail.findViewById(id));
	}

	static int resource(View view) {
		// An ImageView's resource is read from its drawable, any other view's from its background,
		// such as a strip entry's header.
		return shadowOf(view instanceof ImageView ? ((ImageView) view).getDrawable() : view.getBackground()).getCreatedFromResId();
	}

	RecyclerView strip() {
		return detail.findViewById(R.id.icn_forecast);
	}

	@Test
	public void showsStoredCityWithMarker() {
		open("rain-3h#1.50");
		String shown = text(detail.findViewById(android.R.id.content));
		// Wind speed 5 shows as 18.00 Km/h, that is 5 × 3.6.
		assertTrue(shown, shown.startsWith("Paris | France | 17.00°C | 62.60°F | light rain | 81.0 % | 1012 hPa | [icon] | 18.00 Km/h | [icon] | rain-3h | 1.50 mm"));
		assertEquals(R.drawable.rain, resource(detail.findViewById(R.id.img_rain)));
		assertEquals(1f, detail.findViewById(R.id.img_rain).getAlpha(), 0);
		// The wind image's matrix must turn the unit vector (1, 0) into (0, 1), a 90° turn that
		// matches wind_deg 90.
		float[] arrow = {1, 0};
		Matrix turn = ((ImageView) detail.findViewById(R.id.img_wind)).getImageMatrix();
		turn.mapVectors(arrow);
		assertEquals(0, arrow[0], 1e-6);
		assertEquals(1, arrow[1], 1e-6);
		LatLng at = map(detail, R.id.map).getCameraPosition().target;
		assertEquals(48.86 + 2.35 / 1000, at.latitude + at.longitude / 1000, 1e-9);
	}

	@Test
	public void snowWithNoAmountShowsDimmedSnowIcon() {
		open("snow-3h#0.00");
		assertEquals(R.drawable.snow, resource(detail.findViewById(R.id.img_rain)));
		// A 0.00 amount dims the icon to alpha 0.4, where 1.50 above left it at 1.
		assertEquals(0.4f, detail.findViewById(R.id.img_rain).getAlpha(), 1e-6);
	}

	@Test
	public void forecastFillsStripAndTappedEntryIsShownAndMarked() throws Exception {
		open("rain#0.00");
		// Before the forecast button is tapped, the strip holds only the current reading.
		assertEquals(1, strip().getAdapter().getItemCount());
		click(detail, R.id.btn_forecast);
		// After the tap it holds 41 entries, and the button is gone.
		assertEquals(41, strip().getAdapter().getItemCount());
		assertEquals(View.GONE, detail.findViewById(R.id.btn_forecast).getVisibility());
		View entry = strip().getChildAt(2);
		assertTrue(text(entry).matches("[A-Z][a-z]{2} \\| \\[icon] \\| \\d\\d:\\d\\d"));
		entry.performClick();
		settle();
		// The tapped entry gets header_6 and child 0 gets header_5; child 0 is the stored reading,
		// so child 2 matches forecast list item 1, which is fetched below for city id 3001.
		assertEquals(R.drawable.header_6, resource(strip().getChildAt(2)));
		assertEquals(R.drawable.header_5, resource(strip().getChildAt(0)));
		TempInfo second = Utils.parseInfo(Utils.callWebService(DBConstants.URL_5_3_FC + 3001 + DBConstants.URL_ID).getJSONArray("list").getJSONObject(1));
		assertEquals(Utils.getCelcius(second.temp), shown(R.id.det_cel));
		assertEquals("Paris", shown(R.id.city_name));
	}

	@Test
	public void mapTapSwitchesCityAndMarkerSwitchesBack() {
		open("rain#0.00");
		// Tapping far up-left switches to London with a one-entry strip; its forecast is opened
		// before switching back to Paris.
		tapMap(detail, R.id.map, -2000, -2000);
		assertEquals("London | United Kingdom", shown(R.id.city_name) + " | " + shown(R.id.cntry));
		assertEquals(1, strip().getAdapter().getItemCount());
		detail.findViewById(R.id.btn_forecast).performClick();
		tapMap(detail, R.id.map, 2000, 2000);
		assertEquals("Paris", shown(R.id.city_name));
		// Paris still shows its single entry and its button, and the return to London brings back
		// 41 entries, so each city keeps its own forecast state.
		assertEquals(1, strip().getAdapter().getItemCount());
		assertEquals(View.VISIBLE, detail.findViewById(R.id.btn_forecast).getVisibility());
		tapMap(detail, R.id.map, -2000, -2000);
		assertEquals("London", shown(R.id.city_name));
		assertEquals(41, strip().getAdapter().getItemCount());
		assertEquals(View.GONE, detail.findViewById(R.id.btn_forecast).getVisibility());
		assertKeyed();
	}
}
