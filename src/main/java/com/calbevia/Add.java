/*
 * Lets the user pick a city to save, either by text search or by tapping the map, and stores the
 * choice through DBQuery. A country spinner, saved in the "RealTemp" preferences under
 * KEY_COUNTRY_CODE and seeded from the network country when unset, both centres the map and
 * narrows searches. A search runs GetList in the background and swaps the map for a result list. A
 * map tap runs GetInfo, which drops a marker and fills the detail row. Picking a result or
 * pressing the plus button calls addLocation, which inserts the city, returns RESULT_OK and
 * finishes; dbq is opened in onCreate and closed in onDestroy.
 */
package com.calbevia;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Add extends Activity implements DBConstants, OnMapReadyCallback
{

	private ImageView search, clearSearch, help, mPlus;
	private EditText serText;
	private ListView lv;
	private RelativeLayout layMap;
	/**
	 * Shown only by GetInfo; it is not cancelable, so the task that opens it must also dismiss it.
	 */
	private Dialog progressDialog;
	private ListAdapter la;
	/**
	 * Backing list shared with la; it is changed only on the UI thread, in GetList.onPostExecute.
	 */
	private final ArrayList<TempInfo> list = new ArrayList<TempInfo>();
	private TextView mCity, mCountry, mTCel, mTFer;
	/**
	 * Lowercase two-letter country code, or empty when neither the preference nor the network
	 * supplies one; it is appended to every search query.
	 */
	private String countryCode = "";
	private DBQuery dbq;
	private Spinner mSpinnerCountry;
	/**
	 * "lat#lon" strings indexed in parallel with dbq.mCountryCodeArray.
	 */
	private List<String> mCordsArray;
	private MapFragment mapFragment;
	private GoogleMap googleMap;
	private HelpDialog hd;
	private SharedPreferences mPrefs;
	/**
	 * Links each marker added by GetInfo to its weather data, so tapping the marker again refills
	 * the detail row.
	 */
	private final HashMap<Marker, TempInfo> mMarkerTags = new HashMap<Marker, TempInfo>();
	private MyProgressBar mPB;

	@SuppressWarnings("ConstantConditions")
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Keeps the keyboard hidden when the screen opens, so the map is visible first.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		setContentView(R.layout.add);

		mPrefs = getSharedPreferences("RealTemp", MODE_PRIVATE);
		countryCode = mPrefs.getString(KEY_COUNTRY_CODE, "");
		// Falls back to the network country when nothing is saved; for example, a device on a
		// network that reports "FR" gives "fr". The result can still be empty.
		if (countryCode.trim().equals(""))
		{
			TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			countryCode = tm.getNetworkCountryIso().toLowerCase(Locale.ENGLISH);
		}

		dbq = new DBQuery(this);

		mSpinnerCountry = (Spinner) findViewById(R.id.spinner);
		mSpinnerCountry.setAdapter(new CountryListAdapter());

		// Selects the spinner row whose index matches the code, because names and codes share
		// indexes.
		if (!countryCode.trim().equals("")) mSpinnerCountry.setSelection(dbq.mCountryCodeArray.indexOf(countryCode));

		mSpinnerCountry.setOnItemSelectedListener(new OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
			{
				// Spinner positions index mCountryArray. The county_name, county_code and
				// county_cords arrays must therefore list countries in the same order, or this
				// lookup and animateMap disagree.
				countryCode = dbq.mCountryCodeArray.get(position);
				// commit writes the preference synchronously before the listener returns.
				SharedPreferences.Editor mEdit = mPrefs.edit();
				mEdit.putString(KEY_COUNTRY_CODE, countryCode);
				mEdit.commit();
				// Before the map is ready, initializeMap centres it on this choice instead.
				if (googleMap != null) animateMap();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent)
			{

			}
		});

		serText = (EditText) findViewById(R.id.edt_search);
		search = (ImageView) findViewById(R.id.search);
		clearSearch = (ImageView) findViewById(R.id.btn_clear);
		mPB = (MyProgressBar) findViewById(R.id.progressBarCircularIndetermininate);
		lv = (ListView) findViewById(R.id.serch_list);
		layMap = (RelativeLayout) findViewById(R.id.lay_map);
		mCity = (TextView) findViewById(R.id.ser_text);
		mCountry = (TextView) findViewById(R.id.ser_cntry);
		mTCel = (TextView) findViewById(R.id.ser_cel);
		mTFer = (TextView) findViewById(R.id.ser_fer);
		mPlus = (ImageView) findViewById(R.id.btn_plus);
		help = (ImageView) findViewById(R.id.img_help);

		mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.map_view);
		// onMapReady runs later, so googleMap stays null until then.
		mapFragment.getMapAsync(this);
		mCordsArray = Arrays.asList(getResources().getStringArray(R.array.county_cords));
		// The plus button stays hidden until setData stores a TempInfo in its tag.
		mPlus.setVisibility(View.INVISIBLE);
		mCountry.setVisibility(View.GONE);

		// R.id.list is passed only to satisfy the constructor; getView inflates its own row
		// layout.
		la = new ListAdapter(Add.this, R.id.list, list);
		lv.setAdapter(la);

		help.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				String city = serText.getText().toString();
				// When the box is empty, the help text is built around "Washington" as its example
				// city.
				if (city.trim().equals("")) city = "Washington";
				String msg = String.format(getResources().getString(R.string.ser_msg), city);
				hd = new HelpDialog(Add.this, msg);
				hd.show();
			}
		});

		serText.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
			{
				// Returning false lets the editor still perform its default action after the
				// search starts.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) callSearch();
				return false;
			}
		});

		search.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				callSearch();
			}
		});

		clearSearch.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				lv.setVisibility(View.GONE);
				layMap.setVisibility(View.VISIBLE);
				clearSearch.setVisibility(View.GONE);
				search.setVisibility(View.VISIBLE);
				serText.setText("");
			}
		});

		mPlus.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The tag is the TempInfo set by the last setData call.
				addLocation((TempInfo) mPlus.getTag());
			}
		});

		AdView mAdView = (AdView) findViewById(R.id.add_adView);
		AdRequest adRequest = new AdRequest.Builder().build();
		mAdView.loadAd(adRequest);
	}

	@Override
	public void onMapReady(GoogleMap map)
	{
		googleMap = map;
		// Setup errors are only logged, which leaves the map without click handlers.
		try
		{
			initializeMap();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	private void animateMap()
	{
		// Country lookup uses the same index into both parallel lists.
		int idx = dbq.mCountryCodeArray.indexOf(countryCode.toLowerCase(Locale.ENGLISH));
		// Fallback coordinates, used when the code is not in the list.
		String cords = "37.09024#-95.712891";
		if (idx >= 0) cords = mCordsArray.get(idx);
		// For example, "12.5#-3.25" becomes LatLng(12.5, -3.25), shown at zoom 5.
		String ll[] = cords.split("#");
		LatLng dLL = new LatLng(Double.parseDouble(ll[0]), Double.parseDouble(ll[1]));
		CameraPosition cameraPosition = new CameraPosition.Builder().target(dLL).zoom(5).build();
		googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
	}

	private void initializeMap()
	{
		animateMap();
		googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener()
		{
			@Override
			public void onMapClick(LatLng ltLn)
			{
				// A tap fetches weather for the tapped point when online; otherwise the no-network
				// message is shown.
				boolean isOnline = Utils.isOnline(Add.this);
				if (isOnline)
				{
					GetInfo getInfo = new GetInfo();
					getInfo.execute(ltLn);
				}
				else
				{
					hd = new HelpDialog(Add.this, getResources().getString(R.string.nonet_msg));
					hd.show();
				}
			}
		});

		googleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener()
		{
			@Override
			public boolean onMarkerClick(Marker marker)
			{
				setData(mMarkerTags.get(marker));
				// Returning false keeps the map's default marker handling, which centres the
				// camera and opens the info window.
				return false;
			}
		});
	}

	private void setData(TempInfo ti)
	{
		mCountry.setVisibility(View.VISIBLE);
		String cntry = "---";
		// ti.country holds the service's two-letter code here; it is shown as a country name, or
		// "---" when the code is unknown.
		int idx = dbq.mCountryCodeArray.indexOf(ti.country.toLowerCase(Locale.ENGLISH));
		if (idx >= 0) cntry = dbq.mCountryArray.get(idx);
		mCity.setText(ti.city);
		mCountry.setText(cntry);
		mTCel.setText(Utils.getCelcius(ti.temp));
		mTFer.setText(Utils.getFahrenheit(ti.temp));
		mPlus.setVisibility(View.VISIBLE);
		mPlus.setTag(ti);
	}

	private void callSearch()
	{
		String city = serText.getText().toString();
		boolean isOnline = Utils.isOnline(this);
		if (isOnline)
		{
			// The spinner stays visible and the search icon hidden until GetList.onPostExecute
			// reverses both.
			mPB.setVisibility(View.VISIBLE);
			search.setVisibility(View.GONE);
			GetList getList = new GetList();
			// The term is URL-encoded for the query, with spaces sent as %20.
			String term;
			try
			{
				// For example, "São Paulo" becomes "S%C3%A3o%20Paulo".
				term = URLEncoder.encode(city, "UTF-8").replace("+", "%20");
			}
			catch (UnsupportedEncodingException e)
			{
				term = city.replace(" ", "%20");
			}
			getList.execute(term);
		}
		else
		{
			hd = new HelpDialog(this, getResources().getString(R.string.nonet_msg));
			hd.show();
		}
	}

	private void showProgressDialog()
	{
		// Not cancelable, so GetInfo.onPostExecute dismisses it on success and on failure.
		progressDialog = new Dialog(this, R.style.ThemeDialogCustom);
		progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		progressDialog.setContentView(R.layout.custom_progress_dialog);
		progressDialog.setCancelable(false);
		progressDialog.show();
	}

	private class GetList extends AsyncTask<String, Void, Void>
	{
		/**
		 * Results built on the worker thread and handed to the shown list in onPostExecute; null
		 * when "list" could not be read.
		 */
		private ArrayList<TempInfo> found;

		@Override
		protected Void doInBackground(String... params)
		{

			// The country code narrows the match; for example, the term "Paris" with "fr" sends
			// "Paris,fr", and an empty code sends "Paris,".
			String url = URL_FIND + params[0] + "," + countryCode + OP_FIND + URL_ID;
			JSONObject object = Utils.callWebService(url);
			try
			{
				JSONArray cList = object.getJSONArray("list");
				// The results are gathered apart from the shown list, which onPostExecute replaces
				// on the UI thread. They start after "list" is parsed, so a null or malformed
				// response keeps the previous results; a null response raises
				// NullPointerException, which is caught below. An error mid-loop keeps the entries
				// parsed so far.
				found = new ArrayList<TempInfo>();
				for (int i = 0; i < cList.length(); i++)
				{
					JSONObject weather = cList.getJSONObject(i);
					TempInfo ti = new TempInfo();
					// Strips the " Sub-District" suffix from names; entries whose name is then
					// blank are skipped.
					ti.city = weather.getString(NAME).replace(" Sub-District", "");
					ti.cid = weather.getLong(ID);
					if (!ti.city.trim().equals(""))
					{
						ti.time = weather.getLong("dt");
						ti.temp = weather.getJSONObject("main").getDouble(TEMP);
						ti.country = weather.getJSONObject("sys").getString("country");
						found.add(ti);
					}
				}
			}
			catch (JSONException | NullPointerException e)
			{
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result)
		{
			// When parsing failed, the previous results stay, but the list is still shown in place
			// of the map.
			if (found != null)
			{
				list.clear();
				list.addAll(found);
			}
			la.notifyDataSetChanged();
			if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
			lv.setVisibility(View.VISIBLE);
			layMap.setVisibility(View.GONE);
			clearSearch.setVisibility(View.VISIBLE);
			mPB.setVisibility(View.GONE);
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			// Hides the keyboard so the results are not covered.
			imm.hideSoftInputFromWindow(serText.getWindowToken(), 0);

		}
	}

	private class ListAdapter extends ArrayAdapter<TempInfo>
	{
		private final ArrayList<TempInfo> mList;

		public ListAdapter(Context context, int textViewResourceId, ArrayList<TempInfo> list)
		{
			super(context, textViewResourceId, list);
			mList = list;
		}

		public TempInfo getItem(int position)
		{
			return mList.get(position);
		}

		@SuppressLint({"ViewHolder", "InflateParams"})
		public View getView(int position, View convertView, ViewGroup parent)
		{
			final TempInfo info = mList.get(position);
			LayoutInflater li = (LayoutInflater) Add.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Inflates a new row on every call instead of reusing convertView.
			View vi = li.inflate(R.layout.serch_iteam, null);
			// Replaces the two-letter code with the country name in place, so later binds of the
			// same item skip this. An unknown code is replaced by the current countryCode.
			if (info.country.length() == 2)
			{
				int idx = dbq.mCountryCodeArray.indexOf(info.country.toLowerCase(Locale.ENGLISH));
				if (idx >= 0) info.country = dbq.mCountryArray.get(idx);
				else
					info.country = countryCode;
			}
			((TextView) vi.findViewById(R.id.ser_text)).setText(info.city);
			((TextView) vi.findViewById(R.id.ser_cntry)).setText(info.country);
			((TextView) vi.findViewById(R.id.ser_fer)).setText(Utils.getFahrenheit(info.temp));
			((TextView) vi.findViewById(R.id.ser_cel)).setText(Utils.getCelcius(info.temp));
			vi.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					addLocation(info);
				}
			});
			return vi;
		}
	}

	private void addLocation(TempInfo ti)
	{
		if (ti != null)
		{
			// Reverses the name substitution made by ListAdapter so the database stores a code. A
			// value that is already a code is not in the name list, so it stays as it is.
			int idx = dbq.mCountryArray.indexOf(ti.country);
			if (idx >= 0) ti.country = dbq.mCountryCodeArray.get(idx);
			dbq.insertCity(ti);
			setResult(RESULT_OK);
			finish();
			overridePendingTransition(R.anim.push_left_in, R.anim.push_right_out);
		}
	}

	class GetInfo extends AsyncTask<LatLng, Void, TempInfo>
	{
		/**
		 * The tapped point is kept so the marker sits where the user tapped, not at the
		 * coordinates the service reports.
		 */
		LatLng ltLn;

		@Override
		protected void onPreExecute()
		{
			showProgressDialog();
			super.onPreExecute();
		}

		@Override
		protected TempInfo doInBackground(LatLng... params)
		{
			ltLn = params[0];
			// URL_CORDS takes latitude as %1$s and longitude as %2$s.
			String url = String.format(URL_CORDS, ltLn.latitude, ltLn.longitude) + URL_ID;
			JSONObject data = Utils.callWebService(url);
			TempInfo ti = new TempInfo();

			try
			{
				ti.city = data.getString(NAME).replace(" Sub-District", "");
				ti.cid = data.getLong(ID);
				ti.time = data.getLong("dt");
				ti.temp = data.getJSONObject("main").getDouble(TEMP);
				ti.country = data.getJSONObject("sys").getString("country");

			}
			catch (JSONException | NullPointerException e)
			{
				// A null response or any missing field yields null, so onPostExecute adds no
				// marker.
				ti = null;
				e.printStackTrace();
			}

			return ti;
		}

		@Override
		protected void onPostExecute(TempInfo ti)
		{
			if (ti != null)
			{
				setData(ti);
				// The marker title is the temperature in Celsius.
				MarkerOptions marker = new MarkerOptions().position(ltLn).title(Utils.getCelcius(ti.temp));
				Marker mrkr = googleMap.addMarker(marker);
				mrkr.showInfoWindow();
				mMarkerTags.put(mrkr, ti);
				// Recentres on the tapped point and keeps the current zoom.
				googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder().target(ltLn).zoom(googleMap.getCameraPosition().zoom).build()));
			}
			// The dialog is not cancelable, so it has to be closed on failure as well
			if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
		}
	}

	@Override
	public void onBackPressed()
	{
		// Tells the caller that nothing was added.
		setResult(RESULT_CANCELED);
		finish();
		overridePendingTransition(R.anim.push_left_in, R.anim.push_right_out);
		super.onBackPressed();
	}

	@Override
	protected void onDestroy()
	{
		// Closes the database opened when DBQuery was built in onCreate.
		dbq.closeDatabase();
		super.onDestroy();
	}

	private class CountryListAdapter extends BaseAdapter
	{
		@Override
		public int getCount()
		{
			// Positions here are the same indexes used in mCountryCodeArray and animateMap's
			// coordinate list.
			return dbq.mCountryArray.size();
		}

		@Override
		public Object getItem(int position)
		{
			return dbq.mCountryArray.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent)
		{
			if (convertView == null)
			{
				// Rows are inflated only when no recycled view is offered.
				convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.raw_country, parent, false);
			}
			TextView tv_name = (TextView) convertView.findViewById(R.id.text_country);
			tv_name.setText(dbq.mCountryArray.get(position));
			return convertView;
		}
	}

}
