/*
 * Checks the launcher screen Temp: how it lists stored cities, when it fetches new readings, and
 * how delete, its buttons, icon files and the database export behave. Each test stores rows
 * through store before it launches the screen, reads the list with rows, and counts the requests
 * sent to the weather service with requests. requests copies the log before it scans it.
 */
package com.calbevia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubs.weather.WeatherServer;

public class TempTest extends Device {
	/**
	 * The current time in seconds; rows stored with it count as fresh, as the first test shows.
	 */
	static final long NOW = System.currentTimeMillis() / 1000;

	static String rows(Temp temp) {
		return text(temp.findViewById(R.id.list));
	}

	static ArrayList<String> requests(String part) {
		ArrayList<String> found = new ArrayList<>();
		for (String r : new ArrayList<>(WeatherServer.requests)) {
			if (r.contains(part)) found.add(r);
		}
		return found;
	}

	@Test
	public void listsStoredCitiesAndLeavesFreshOnesUnfetched() {
		store(reading("Paris", "fr", 3001, 300, NOW, "01d"));
		WeatherServer.requests.clear();
		Temp temp = launch();
		// 300 K shows as 26.85°C and 80.33°F, and a fresh row sends no /data/2.5/ request.
		assertEquals("[icon] | Paris | France | 26.85°C | 80.33°F", rows(temp));
		assertTrue(requests("/data/2.5/").isEmpty());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void refreshFetchesStaleRowsByIdAndRowsWithoutIdByName() {
		store(reading("São Paulo", "br", 8002, 0, 0, ""));
		store(reading("Berlin", "", 0, 0, 0, ""));
		WeatherServer.requests.clear();
		Temp temp = launch();
		// A row with a city id is refreshed through /group by that id, and a row without one
		// through /weather by its name.
		assertEquals(1, requests("/group?id=8002&APPID=").size());
		assertEquals(1, requests("/weather?q=Berlin&APPID=").size());
		ArrayList<TempInfo> list = new DBQuery(temp).getList();
		assertEquals("São Paulo", list.get(0).city);
		// Berlin's id, 2801, and its country come from the answer, and both rows get a time.
		assertEquals(2801, list.get(1).cid);
		assertEquals("Germany", list.get(1).country);
		assertTrue(list.get(0).time > 0 && list.get(1).time > 0);
		// No row may show 0 K, which is -273.15°C, so each zero reading stored above was replaced.
		assertFalse(rows(temp).contains("-273.15°C"));
		assertKeyed();
	}

	@Test
	public void closingTheScreenDuringARefreshLeavesTheDatabaseWhole() {
		store(reading("Paris", "fr", 3001, 0, 0, ""));
		// The screen is destroyed before settling, so the refresh it started ends after the
		// activity is gone; a new launch must still list the row.
		Robolectric.buildActivity(Temp.class).setup().pause().stop().destroy();
		settle();
		assertTrue(rows(launch()).startsWith("[icon] | Paris | France"));
	}

	@Test
	public void unknownCityAndFailedAnswerKeepStoredRowWithNoCountry() {
		store(reading("Atlantis", "", 0, 280, 0, ""));
		store(reading("Nowhere", "zz", 0, 290, 0, ""));
		Temp temp = launch();
		// Both rows are asked for by name because neither has an id.
		assertEquals(2, requests("/weather?q=").size());
		// Unanswered rows keep their stored temperatures (280 K gives 6.85°C and 290 K gives
		// 16.85°C) and show --- as the country, even Nowhere, whose stored code was zz.
		assertEquals("Atlantis | --- | 6.85°C | 44.33°F | Nowhere | --- | 16.85°C | 62.33°F", rows(temp));
	}

	@Test
	public void offlineShowsNoticeAndStoredRows() {
		store(reading("Paris", "fr", 3001, 300, 0, ""));
		offline();
		WeatherServer.requests.clear();
		Temp temp = launch();
		assertEquals(View.VISIBLE, temp.findViewById(R.id.txt_nonet).getVisibility());
		// Offline, the stale row is listed without a fetch; its icon name is empty, so no [icon]
		// shows.
		assertEquals("Paris | France | 26.85°C | 80.33°F", rows(temp));
		assertTrue(requests("/data/2.5/").isEmpty());
	}

	@Test
	public void pullAndRefreshButtonFetchAgain() {
		WeatherServer.requests.clear();
		Temp temp = launch();
		// The row is stored after the launch, so only the pull below fetches it.
		store(reading("Paris", "fr", 3001, 0, 0, ""));
		View scroll = temp.findViewById(R.id.scrollview);
		// A drag down from y 5 to 400 in the scroll view pulls the list to refresh.
		touch(scroll, scroll.getWidth() / 2f, 5, 40, 120, 250, 400);
		assertEquals(1, requests("/group?id=3001&").size());
		store(reading("Berlin", "", 0, 0, 0, ""));
		click(temp, R.id.btn_refresh);
		assertEquals(1, requests("/weather?q=Berlin&").size());
		assertEquals(2, ((ViewGroup) temp.findViewById(R.id.list)).getChildCount());
	}

	@Test
	public void deleteRemovesMarkedRows() {
		store(reading("Paris", "fr", 3001, 300, NOW, ""));
		store(reading("Berlin", "de", 2801, 300, NOW, ""));
		store(reading("London", "gb", 2001, 300, NOW, ""));
		Temp temp = launch();
		// The first tap switches to marking mode, with the button reading Done.
		click(temp, R.id.btn_delete);
		assertEquals("Done", text(temp.findViewById(R.id.btn_delete)));
		ViewGroup list = temp.findViewById(R.id.list);
		for (int i : new int[] {0, 2}) {
			list.getChildAt(i).findViewById(R.id.btn_delete).performClick();
			assertTrue(list.getChildAt(i).findViewById(R.id.over_layer).isShown());
		}
		// The second tap deletes the marked rows 0 and 2, Paris and London, leaving Berlin both on
		// screen and in the database.
		click(temp, R.id.btn_delete);
		assertEquals("Berlin | Germany | 26.85°C | 80.33°F", rows(temp));
		assertEquals(1, new DBQuery(temp).getList().size());
		assertEquals("Delete", text(temp.findViewById(R.id.btn_delete)));
	}

	@Test
	public void buttonsAndRowsOpenTheirScreens() {
		int id = store(reading("Paris", "fr", 3001, 300, NOW, ""));
		Temp temp = launch();
		click(temp, R.id.btn_add);
		// Add and the map screen are started for a result, and a row opens the detail screen with
		// its row id in the ID extra.
		assertEquals(Add.class.getName(), shadowOf(temp).getNextStartedActivityForResult().intent.getComponent().getClassName());
		click(temp, R.id.btn_map);
		assertEquals(MapViewActivity.class.getName(), shadowOf(temp).getNextStartedActivityForResult().intent.getComponent().getClassName());
		((ViewGroup) temp.findViewById(R.id.list)).getChildAt(0).performClick();
		DetailActivity detail = next(temp);
		assertEquals(id, detail.getIntent().getIntExtra("ID", 0));
		assertEquals("Paris", text(detail.findViewById(R.id.city_name)));
	}

	@Test
	public void iconsAreDownloadedOnceAndThenShownFromFile() {
		store(reading("Paris", "fr", 3001, 300, NOW, "10d"));
		assertTrue(rows(launch()).startsWith("[icon] | Paris"));
		File icon = new File(RuntimeEnvironment.getApplication().getFilesDir(), "icons/10d.png");
		// The first launch downloads icons/10d.png once into the files folder; the second launch
		// reads that file and sends no new request.
		assertTrue(icon.length() > 0);
		assertEquals(1, requests("/img/w/10d.png").size());
		Temp again = launch();
		assertEquals(1, requests("/img/w/10d.png").size());
		assertTrue(rows(again).startsWith("[icon] | Paris"));
	}

	@Test
	public void exportDbCopiesTheDatabaseFile() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// The bytes are written where the database file lives, and exportDB must copy them
		// unchanged to external storage under the same name.
		File db = new File(Environment.getDataDirectory(), "data/" + context.getPackageName() + "/databases/" + DBConstants.DB_NAME);
		db.getParentFile().mkdirs();
		byte[] bytes = "stored rows".getBytes();
		Files.write(db.toPath(), bytes);
		launch().exportDB(DBConstants.DB_NAME, context);
		assertArrayEquals(bytes, Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), DBConstants.DB_NAME).toPath()));
	}
}
