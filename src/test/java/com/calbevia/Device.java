package com.calbevia;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;

import java.time.Duration;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import stubs.weather.WeatherServer;

/**
 * The app on a Robolectric device whose web service is the weather stand-in, with helpers that
 * act as a user does.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class Device {
	static final PausedExecutorService background = new PausedExecutorService();

	@Before
	public void connect() {
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(WeatherServer.start()));
		ShadowPausedAsyncTask.overrideExecutor(background);
	}

	static TempInfo reading(String city, String code, long cid, double kelvin, long time, String icon) {
		TempInfo ti = new TempInfo();
		ti.city = city;
		ti.country = code;
		ti.cid = cid;
		ti.temp = kelvin;
		ti.time = time;
		ti.icon = icon;
		return ti;
	}

	/** Stores a city as Add does, then gives it the reading as a refresh does; returns its row id. */
	static int store(TempInfo ti) {
		DBQuery dbq = new DBQuery(RuntimeEnvironment.getApplication());
		dbq.insertCity(ti);
		ArrayList<TempInfo> rows = dbq.getList();
		ti.id = rows.get(rows.size() - 1).id;
		dbq.updateCTid(ti);
		dbq.closeDatabase();
		return ti.id;
	}

	static void offline() {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);
	}

	/** Picks the country of that code in Add's spinner. */
	static void pick(Add add, String code) {
		((Spinner) add.findViewById(R.id.spinner)).setSelection(new DBQuery(add).mCountryCodeArray.indexOf(code));
		settle();
	}

	/** Runs background tasks and the main looper until neither has work left. */
	static void settle() {
		do {
			// The second pass runs what the first one scheduled, such as the next layout.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		} while (background.runAll() > 0);
	}

	/** Starts the launcher activity that the manifest names. */
	static Temp launch() {
		Context context = RuntimeEnvironment.getApplication();
		return start(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()));
	}

	@SuppressWarnings("unchecked")
	static <T extends Activity> T start(Intent intent) {
		try {
			Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
			T activity = Robolectric.buildActivity(type, intent).setup().get();
			settle();
			return activity;
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** Opens the screen that the activity asked for last. */
	static <T extends Activity> T next(Activity from) {
		return start(shadowOf(from).getNextStartedActivity());
	}

	/** Hands a finished screen's result back to the screen that started it. */
	static void back(Activity from, Activity to) {
		shadowOf(to).receiveResult(from.getIntent(), shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
		settle();
	}

	static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
		settle();
	}

	/** Touches the view at (x, y): down, the moves, and up. */
	static void touch(View view, float x, float... ys) {
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, ys[0], 0));
		for (float y : ys) {
			view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x, y, 0));
		}
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, ys[ys.length - 1], 0));
		settle();
	}

	/** Taps the map fragment dx, dy pixels off its centre. */
	static void tapMap(Activity activity, int id, float dx, float dy) {
		View map = activity.getFragmentManager().findFragmentById(id).getView();
		touch(map, map.getWidth() / 2f + dx, map.getHeight() / 2f + dy);
	}

	/** Every request made to the service so far ends with the key that DBConstants sets. */
	static void assertKeyed() {
		for (String request : new ArrayList<>(WeatherServer.requests)) {
			assertTrue(request, !request.contains("/data/") || request.endsWith(DBConstants.URL_ID));
		}
	}

	/** The map that the activity's map fragment hands out. */
	static GoogleMap map(Activity activity, int id) {
		GoogleMap[] map = new GoogleMap[1];
		((MapFragment) activity.getFragmentManager().findFragmentById(id)).getMapAsync(m -> map[0] = m);
		settle();
		return map[0];
	}

	/** The shown texts under view, " | " between them; an image that shows counts as "[icon]". */
	static String text(View view) {
		if (!view.isShown()) {
			return "";
		}
		if (view instanceof TextView) {
			return ((TextView) view).getText().toString();
		}
		if (view instanceof ImageView) {
			return ((ImageView) view).getDrawable() != null ? "[icon]" : "";
		}
		StringBuilder sb = new StringBuilder();
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				String s = text(((ViewGroup) view).getChildAt(i));
				if (!s.isEmpty()) {
					sb.append(sb.length() > 0 ? " | " : "").append(s);
				}
			}
		}
		return sb.toString();
	}
}
