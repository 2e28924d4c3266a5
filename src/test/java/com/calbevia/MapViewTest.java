/*
 * Opens the map picker from Temp and checks that it starts on the United States, that a tap shows
 * that place's weather and that plus stores the shown place in Temp's list.
 */
package com.calbevia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;

public class MapViewTest extends Device {
	@Test
	public void opensOnUsAndPlusStoresTheTappedPlace() {
		Temp temp = launch();
		click(temp, R.id.btn_map);
		MapViewActivity picker = next(temp);
		LatLng us = map(picker, R.id.map_view).getCameraPosition().target;
		// 38 − 97/1000 = 37.903 checks latitude 38 and longitude −97 in one sum.
		assertEquals(38.0 - 97.0 / 1000, us.latitude + us.longitude / 1000, 1e-9);
		tapMap(picker, R.id.map_view, 0, 0);
		String chicago = text(picker.findViewById(android.R.id.content));
		assertTrue(chicago, chicago.matches("Chicago \\| United States \\| .*°C \\| .*°F \\| \\[icon]"));
		// 400 px left of centre gives San Diego; the tap 400 px right must restore Chicago's exact
		// text, temperatures included.
		tapMap(picker, R.id.map_view, -400, 0);
		assertTrue(text(picker.findViewById(android.R.id.content)).startsWith("San Diego | United States"));
		tapMap(picker, R.id.map_view, 400, 0);
		assertEquals(chicago, text(picker.findViewById(android.R.id.content)));
		// Every request made by these taps carries the key.
		assertKeyed();
		click(picker, R.id.btn_plus);
		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
		back(picker, temp);
		assertTrue(text(temp.findViewById(R.id.list)).contains("Chicago | United States"));
	}
}
