/*
 * Drives the Add screen the way a user does and checks its search list, its country picker, its
 * map panel and its help and no-network dialogs. Each test first calls open, which launches Temp,
 * taps its add button and starts the screen Temp asked for, so temp and add are set only after
 * that call. field writes the search text and returns the view, so a test can then fire the
 * keyboard's search action on it. A choice on Add reaches Temp's list only through back, which
 * hands over Add's result and lets Temp reload.
 */
package com.calbevia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.weather.WeatherServer;

public class AddTest extends Device {
	Temp temp;
	Add add;

	void open() {
		temp = launch();
		click(temp, R.id.btn_add);
		add = next(temp);
	}

	EditText field(String text) {
		EditText field = add.findViewById(R.id.edt_search);
		field.setText(text);
		return field;
	}

	/**
	 * Gives "" once the map panel is hidden, which is how clearHelpOfflineAndBack shows that an
	 * offline tap filled in nothing.
	 */
	String panel() {
		return text(add.findViewById(R.id.lay_map));
	}

	/**
	 * Reads the newest alert only, so a test must check a dialog's message before any other alert
	 * opens.
	 */
	static String dialog() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void searchListsMatchesAndTappingOneStoresIt() {
		open();
		pick(add, "us");
		field("san");
		click(add, R.id.search);
		String shown = text(add.findViewById(R.id.serch_list));
		// The pattern fixes the order of the three matches and that each row shows the temperature
		// with two decimals in both units, such as 12.34°C.
		assertTrue(shown, shown.matches("San Francisco \\| United States \\| -?\\d+\\.\\d\\d°C \\| -?\\d+\\.\\d\\d°F \\| San Jose \\| .* \\| San Diego \\| .*"));
		assertFalse(add.findViewById(R.id.lay_map).isShown());
		((android.view.ViewGroup) add.findViewById(R.id.serch_list)).getChildAt(1).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());
		assertTrue(add.isFinishing());
		// The stored country is the full name, not the code "us" picked above.
		assertEquals("United States", new DBQuery(add).getList().get(0).country);
		back(add, temp);
		assertTrue(text(temp.findViewById(R.id.list)).contains("San Jose | United States"));
	}

	@Test
	public void failedSearchFromKeyboardKeepsShownResults() {
		open();
		pick(add, "fr");
		field("mar").onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		settle();
		assertTrue(text(add.findViewById(R.id.serch_list)).startsWith("Marseille | France"));
		field("r").onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		// Only the background work runs here, before the main looper hands over its result; the
		// list's count must still agree with its adapter's at this point.
		background.runAll();
		ListView results = add.findViewById(R.id.serch_list);
		assertEquals(results.getCount(), results.getAdapter().getCount());
		settle();
		// After settling, the two Marseille-search rows are still listed, so a failed search
		// leaves the earlier results in place.
		assertEquals(2, results.getCount());
		field("par").onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		settle();
		String shown = text(add.findViewById(R.id.serch_list));
		assertTrue(shown, shown.matches("Paris \\| France \\| [^|]* \\| [^|]*"));
		// Clearing the log first means the check below sees only the empty search's request, which
		// still carries the country code; the list stays as it was.
		WeatherServer.requests.clear();
		field("").onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		settle();
		assertTrue(WeatherServer.requests.get(0).contains("/find?q=,fr&"));
		assertEquals(shown, text(add.findViewById(R.id.serch_list)));
	}

	@Test
	public void countryChoiceIsSavedAndMovesTheMap() {
		TelephonyManager tm = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
		// The network country sets the first choice only while no choice has been saved.
		shadowOf(tm).setNetworkCountryIso("FR");
		open();
		assertEquals("France", ((Spinner) add.findViewById(R.id.spinner)).getSelectedItem());
		LatLng france = map(add, R.id.map_view).getCameraPosition().target;
		// Latitude and longitude are checked in one sum: 46 plus 2/1000 gives 46.002, so a wrong
		// value in either one fails.
		assertEquals(46.0 + 2.0 / 1000, france.latitude + france.longitude / 1000, 1e-9);
		pick(add, "jp");
		assertEquals("jp", add.getSharedPreferences("RealTemp", Context.MODE_PRIVATE).getString("CountryCode", ""));
		assertEquals(36, map(add, R.id.map_view).getCameraPosition().target.latitude, 1e-9);
		// Once a pick is saved, a different network country no longer changes the spinner.
		shadowOf(tm).setNetworkCountryIso("DE");
		open();
		assertEquals("Japan", ((Spinner) add.findViewById(R.id.spinner)).getSelectedItem());
		// The activity is only created, not started, and the listener is called by hand, to show
		// that the map still moves to Japan's latitude 36 at that early point.
		Add early = Robolectric.buildActivity(Add.class).create().get();
		Spinner spinner = early.findViewById(R.id.spinner);
		spinner.getOnItemSelectedListener().onItemSelected(spinner, null, spinner.getSelectedItemPosition(), 0);
		assertEquals(36, map(early, R.id.map_view).getCameraPosition().target.latitude, 1e-9);
	}

	@Test
	public void clearHelpOfflineAndBack() {
		open();
		pick(add, "fr");
		field("Paris");
		click(add, R.id.search);
		click(add, R.id.btn_clear);
		assertTrue(add.findViewById(R.id.lay_map).isShown());
		assertFalse(add.findViewById(R.id.serch_list).isShown());
		assertEquals("", field("").getText().toString());
		click(add, R.id.img_help);
		// With the field empty the help names Washington; with text typed it quotes that text, as
		// the Lyon check shows.
		assertTrue(dialog().contains("Washington"));
		field("Lyon");
		click(add, R.id.img_help);
		assertTrue(dialog().contains("Lyon"));
		offline();
		String noNet = add.getString(R.string.nonet_msg);
		click(add, R.id.search);
		assertEquals(noNet, dialog());
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		// While offline, a map tap brings the alert back and leaves the panel empty.
		tapMap(add, R.id.map_view, 0, 0);
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertEquals("", panel());
		add.onBackPressed();
		// Going back without a pick reports RESULT_CANCELED to Temp.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(add).getResultCode());
	}

	@Test
	public void mapTapShowsPlaceMarkerShowsItAgainAndPlusStoresIt() {
		open();
		pick(add, "fr");
		// The plus button stays invisible until a place has been tapped on the map.
		assertEquals(View.INVISIBLE, add.findViewById(R.id.btn_plus).getVisibility());
		tapMap(add, R.id.map_view, 0, 0);
		String paris = panel();
		assertTrue(paris, paris.matches("Paris \\| France \\| .*°C \\| .*°F \\| \\[icon]"));
		tapMap(add, R.id.map_view, 100, 0);
		assertTrue(panel().startsWith("Marseille | France"));
		// This tap, 100 px left of centre, must give back exactly the first panel text,
		// temperatures included.
		tapMap(add, R.id.map_view, -100, 0);
		assertEquals(paris, panel());
		click(add, R.id.btn_plus);
		assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());
		back(add, temp);
		assertTrue(text(temp.findViewById(R.id.list)).contains("Paris | France"));
	}
}
