/*
 * Lets the user pick a location on a map and save it. The map opens on coordinates for the country
 * code stored in preferences. Each tap fetches the point's current conditions, drops a temperature
 * marker, and shows the city, country and temperatures in the header. The plus button appears once
 * an entry is in the header; it stores that entry through DBQuery, sets RESULT_OK and closes the
 * screen. onMapReady calls initializeMap, which installs the tap listeners.
 */
package com.calbevia;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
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

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class MapViewActivity extends Activity implements DBConstants, OnMapReadyCallback {
    private TextView mCity,
            mCountry,
            mTCel,
            mTFer;
    private Dialog progressDialog;
    private MapFragment mapFragment;
    private GoogleMap googleMap;
    /**
     * "lat#lon" strings looked up by the index of a country code in dbq.mCountryCodeArray, so both
     * arrays must share one order.
     */
    private List<String> mCordsArray;
    /**
     * Read from the "RealTemp" preferences under KEY_COUNTRY_CODE; "us" when unset.
     */
    private String countryCode;
    private DBQuery dbq;
    /**
     * Maps each tap marker to its fetched entry so a marker tap can put that entry back in the
     * header.
     */
    private final HashMap<Marker, TempInfo> mMarkerTags = new HashMap<>();
    private ImageView mPlus;
    private HelpDialog hd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map_view);
        mCity = (TextView) findViewById(R.id.ser_text);
        mCountry = (TextView) findViewById(R.id.ser_cntry);
        mTCel = (TextView) findViewById(R.id.ser_cel);
        mTFer = (TextView) findViewById(R.id.ser_fer);
        mPlus = (ImageView) findViewById(R.id.btn_plus);

        mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.map_view);
        mapFragment.getMapAsync(this);
        mCordsArray = Arrays.asList(getResources().getStringArray(R.array.county_cords));
        dbq = new DBQuery(this);
        SharedPreferences pref = getSharedPreferences("RealTemp", MODE_PRIVATE);
        countryCode = pref.getString(KEY_COUNTRY_CODE, "us");
        // The plus button stays hidden until setData stores an entry in its tag; addLocation
        // ignores a null tag.
        mPlus.setVisibility(View.INVISIBLE);
        mCountry.setVisibility(View.GONE);
        mPlus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addLocation((TempInfo) mPlus.getTag());
            }
        });
        AdView mAdView = (AdView) findViewById(R.id.map_adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.googleMap = googleMap;
        try {
            initializeMap();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * If ti.country matches a name in mCountryArray, it is replaced by the code at the same index
     * before insertion; otherwise it is stored unchanged.
     */
    private void addLocation(TempInfo ti) {
        if (ti != null) {
            int idx = dbq.mCountryArray.indexOf(ti.country);
            if (idx >= 0)
                ti.country = dbq.mCountryCodeArray.get(idx);
            dbq.insertCity(ti);
            setResult(RESULT_OK);
            finish();
            overridePendingTransition(R.anim.push_left_in, R.anim.push_right_out);
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void initializeMap() {
        // Centers at zoom 5 on the coordinates for countryCode, or on the fallback string when the
        // code is not listed. For example, a code at index 3 uses mCordsArray.get(3).
        int idx = dbq.mCountryCodeArray.indexOf(countryCode.toLowerCase(Locale.ENGLISH));
        String cords = "37.09024#-95.712891";
        if (idx >= 0)
            cords = mCordsArray.get(idx);
        String[] ll = cords.split("#");
        LatLng dLL = new LatLng(Double.parseDouble(ll[0]), Double.parseDouble(ll[1]));
        CameraPosition cameraPosition = new CameraPosition.Builder()
                .target(dLL).zoom(5).build();
        googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
        googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng ltLn) {
                boolean isOnline = Utils.isOnline(MapViewActivity.this);
                // When offline, a tap shows the no-network dialog instead of starting a request.
                if (isOnline) {
                    GetInfo getInfo = new GetInfo();
                    getInfo.execute(ltLn);
                } else {
                    hd = new HelpDialog(MapViewActivity.this, getResources().getString(R.string.nonet_msg));
                    hd.show();
                }
            }
        });
        googleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                // Every marker is added together with its mMarkerTags entry. Returning false keeps
                // the default centering and info window.
                setData(mMarkerTags.get(marker));
                return false;
            }
        });
    }

    /**
     * Shows ti in the header, with its country code turned into a name ("---" when unknown), and
     * makes ti the entry the plus button will save.
     */
    private void setData(TempInfo ti) {
        mCountry.setVisibility(View.VISIBLE);
        String cntry = "---";
        int idx = dbq.mCountryCodeArray.indexOf(ti.country.toLowerCase(Locale.ENGLISH));
        if (idx >= 0)
            cntry = dbq.mCountryArray.get(idx);
        mCity.setText(ti.city);
        mCountry.setText(cntry);
        mTCel.setText(Utils.getCelcius(ti.temp));
        mTFer.setText(Utils.getFahrenheit(ti.temp));
        mPlus.setVisibility(View.VISIBLE);
        mPlus.setTag(ti);
    }

    private void showProgressDialog() {
        progressDialog = new Dialog(this, R.style.ThemeDialogCustom);
        progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        progressDialog.setContentView(R.layout.custom_progress_dialog);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    /**
     * Same flow as the detail screen's tap fetch: a dialog, the request for the point, then a
     * header, marker and camera update on success.
     */
    class GetInfo extends AsyncTask<LatLng, Void, TempInfo> {
        LatLng ltLn;

        @Override
        protected void onPreExecute() {
            showProgressDialog();
            super.onPreExecute();
        }

        @Override
        protected TempInfo doInBackground(LatLng... params) {
            ltLn = params[0];
            String url = String.format(URL_CORDS, ltLn.latitude, ltLn.longitude) + URL_ID;
            JSONObject data = Utils.callWebService(url);
            // Reads name, id, dt, main.temp and sys.country. Any missing key or a null response
            // makes the result null, so the tap only closes the dialog. " Sub-District" is removed
            // from names, so "Foo Sub-District" becomes "Foo".
            TempInfo ti = new TempInfo();
            try {
                ti.city = data.getString("name").replace(" Sub-District", "");
                ti.cid = data.getLong("id");
                ti.time = data.getLong("dt");
                ti.temp = data.getJSONObject("main").getDouble("temp");
                ti.country = data.getJSONObject("sys").getString("country");
            } catch (JSONException | NullPointerException e) {
                ti = null;
                e.printStackTrace();
            }
            return ti;
        }

        @Override
        protected void onPostExecute(TempInfo ti) {
            if (ti != null) {
                setData(ti);
                // The marker title is the Celsius text, not the city name.
                MarkerOptions marker = new MarkerOptions().position(ltLn).title(Utils.getCelcius(ti.temp));
                Marker mrkr = googleMap.addMarker(marker);
                mrkr.showInfoWindow();
                mMarkerTags.put(mrkr, ti);
                // The camera pans to the point but keeps the current zoom level.
                googleMap.animateCamera(CameraUpdateFactory
                        .newCameraPosition(new CameraPosition.Builder()
                                .target(ltLn)
                                .zoom(googleMap.getCameraPosition().zoom).build()));
            }
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
    }
}
