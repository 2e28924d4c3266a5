/*
 * Shows one saved city's weather: the stored reading, a map, and a horizontal strip of the reading
 * plus any forecast entries. onCreate loads the entry from DBQuery and puts it in lTempInfo, the
 * list the strip's adapter wraps. Map taps fetch the point's conditions through GetInfo, and
 * setInfo then rebuilds the strip around the new entry. getForecast starts GetForecastData, which
 * adds forecast entries to the shown city's cache and to the strip. Tapping a strip item moves the
 * selection and refills the detail views through setData.
 */
package com.calbevia;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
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

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DetailActivity extends Activity implements DBConstants, OnMapReadyCallback {
    /**
     * Row id of the city to show, read from the "ID" intent extra (0 when absent) and passed to
     * dbq.getTempInfo.
     */
    private int id;
    private TextView tvName,
            tvCountry,
            tvCel,
            tvFer,
            tvDescrip,
            tvHumid,
            tvPress,
            tvWind,
            tvRain,
            tvRainTtl;
    private ImageView imgRain,
            imgWD;
    private Button btnForecast;
    private Dialog progressDialog;
    /**
     * Entry shown in the header; setInfo replaces it, and GetForecastData captures it on
     * construction to decide where its results go.
     */
    private TempInfo tInfo;
    /**
     * JSON parsed from the shown entry's descrip by setData; initializeMap reads "lat" and "lon"
     * from it. It stays null, or keeps its old value, if parsing fails.
     */
    private JSONObject detail;
    private MapFragment mapFragment;
    private GoogleMap googleMap;
    private DBQuery dbq;
    private RecyclerView icnForecast;
    /**
     * Backing list of iconAdapter: index 0 is the header entry and later items are its forecast
     * entries. Every change must be followed by notifyDataSetChanged.
     */
    private final ArrayList<TempInfo> lTempInfo = new ArrayList<>();
    /**
     * Maps each marker this screen adds to the entry it stands for, so a marker tap can bring that
     * entry back through setInfo.
     */
    private final HashMap<Marker, TempInfo> mMarkerTags = new HashMap<>();
    private HelpDialog hd;
    private IconAdapter iconAdapter;
    private LinearLayout pbForecast;
    /**
     * Index in lTempInfo of the entry whose isSelected flag is set. The strip's onClick clears the
     * flag at this index before moving it.
     */
    private int mPrevIndex = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.detail);
        id = getIntent().getIntExtra("ID", 0);
        tvName = (TextView) findViewById(R.id.city_name);
        tvCountry = (TextView) findViewById(R.id.cntry);
        tvCel = (TextView) findViewById(R.id.det_cel);
        tvFer = (TextView) findViewById(R.id.det_fer);
        tvHumid = (TextView) findViewById(R.id.txt_humid);
        tvDescrip = (TextView) findViewById(R.id.txt_discrip);
        tvPress = (TextView) findViewById(R.id.txt_press);
        tvWind = (TextView) findViewById(R.id.txt_wind);
        tvRain = (TextView) findViewById(R.id.txt_rain);
        tvRainTtl = (TextView) findViewById(R.id.ttl_rain);
        imgRain = (ImageView) findViewById(R.id.img_rain);
        btnForecast = (Button) findViewById(R.id.btn_forecast);
        imgWD = (ImageView) findViewById(R.id.img_wind);
        icnForecast = (RecyclerView) findViewById(R.id.icn_forecast);
        pbForecast = (LinearLayout) findViewById(R.id.progressBar);

        // The map arrives later in onMapReady, which places the marker and installs the listeners.
        mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);

        LinearLayoutManager layoutManager
                = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        icnForecast.setLayoutManager(layoutManager);

        dbq = new DBQuery(this);
        tInfo = dbq.getTempInfo(id);
        tvName.setText(tInfo.city);
        tvCountry.setText(tInfo.country);
        // The stored entry alone seeds the strip, so it starts with one item until forecast
        // entries are added.
        lTempInfo.add(tInfo);
        setData(tInfo);
        iconAdapter = new IconAdapter(lTempInfo);
        icnForecast.setAdapter(iconAdapter);

        AdView mAdView = (AdView) findViewById(R.id.detail_adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
    }

    /**
     * The View argument is not read. The method swaps the forecast button for the progress bar,
     * and GetForecastData.onPostExecute hides the bar again.
     */
    public void getForecast(View view) {
        pbForecast.setVisibility(View.VISIBLE);
        btnForecast.setVisibility(View.GONE);

        new GetForecastData().execute();
    }

    /**
     * Makes ti the shown entry. It translates ti's country code to a name through dbq's two
     * index-aligned arrays, falling back to the raw code. It rebuilds lTempInfo as ti followed by
     * ti's cached forecastData, with only ti selected, then sizes the strip. Example: three cached
     * forecasts give four items, wrap-content width and a hidden button. With none, one 64dp-wide
     * item and the button is shown again.
     */
    private void setInfo(TempInfo ti) {
        tInfo = ti;
        String cntry;
        // Lowercasing with Locale.ENGLISH keeps the lookup independent of the device language.
        int idx = dbq.mCountryCodeArray.indexOf(ti.country.toLowerCase(Locale.ENGLISH));
        if (idx >= 0) {
            cntry = dbq.mCountryArray.get(idx);
        } else {
            cntry = ti.country;
        }
        ti.isSelected = true;
        // The selected entry is always index 0 after a rebuild, and the strip's onClick relies on
        // mPrevIndex matching it.
        mPrevIndex = 0;
        tvName.setText(ti.city);
        tvCountry.setText(cntry);
        lTempInfo.clear();
        lTempInfo.add(ti);
        for (TempInfo t : ti.forecastData) {
            t.isSelected = false;
            lTempInfo.add(t);
        }
        iconAdapter.notifyDataSetChanged();
        if (lTempInfo.size() == 1) {
            icnForecast.setLayoutParams(new LinearLayout.LayoutParams((int) Utils.dpToPix(this, 64), LinearLayout.LayoutParams.WRAP_CONTENT));
            btnForecast.setVisibility(View.VISIBLE);
        } else {
            icnForecast.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            btnForecast.setVisibility(View.GONE);
        }

        setData(ti);
    }

    /**
     * Fills the detail views from one entry without touching the strip or the selection. It serves
     * both the header entry and a tapped forecast entry.
     */
    private void setData(TempInfo ti) {
        tvCel.setText(Utils.getCelcius(ti.temp));
        tvFer.setText(Utils.getFahrenheit(ti.temp));
        tvHumid.setText(Html.fromHtml("<b>" + ti.humidity + "</b> %"));
        tvPress.setText(Html.fromHtml("<b>" + ti.pressure + "</b> hPa"));
        // m/s to km/h
        tvWind.setText(Html.fromHtml("<b>" + Utils.formatter.format(ti.wind_speed * 3.6) + "</b> Km/h"));
        // ti.rain must have the form "<label>#<amount>". For example, "snow#1.20" shows the snow
        // icon at full opacity, and "rain#0.00" shows the rain icon dimmed to 0.4. Without a '#',
        // rs[1] throws.
        String[] rs = ti.rain.split("#");
        tvRainTtl.setText(rs[0]);
        if (rs[0].startsWith("snow")) {
            imgRain.setImageResource(R.drawable.snow);
        } else {
            imgRain.setImageResource(R.drawable.rain);
        }
        if (rs[1].equals("0.00")) {
            imgRain.setAlpha(.4f);
        } else {
            imgRain.setAlpha(1f);
        }
        tvRain.setText(Html.fromHtml("<b>" + rs[1] + "</b> mm"));
        // The arrow rotates by wind_deg degrees about the point 13.4dp right and down from the
        // view's top-left corner. setImageMatrix only takes effect with the MATRIX scale type.
        float pxy = Utils.dpToPix(this, 13.4f);
        Matrix matrix = new Matrix();
        imgWD.setScaleType(ImageView.ScaleType.MATRIX);
        matrix.postRotate((float) ti.wind_deg, pxy, pxy);
        imgWD.setImageMatrix(matrix);
        // If descrip is not JSON, the raw string is shown and detail keeps its previous value. If
        // it parses but lacks "desc", detail is already replaced.
        try {
            detail = new JSONObject(ti.descrip);
            tvDescrip.setText(detail.getString("desc"));
        } catch (JSONException e) {
            tvDescrip.setText(ti.descrip);
            e.printStackTrace();
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.googleMap = googleMap;
        // Anything initializeMap throws is only logged.
        try {
            initializeMap();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Places a marker for the stored city at zoom 10, then registers the listeners. A map tap
     * fetches conditions for that point, and a marker tap restores the entry mapped to that
     * marker. A missing position skips the marker but not the listeners.
     */
    private void initializeMap() {
        try {
            double latitude = detail.getDouble("lat");
            double longitude = detail.getDouble("lon");
            LatLng latLon = new LatLng(latitude, longitude);
            MarkerOptions marker = new MarkerOptions().position(latLon).title(tInfo.city);
            Marker mrkr = googleMap.addMarker(marker);
            mrkr.showInfoWindow();
            // Mapped to tInfo so that tapping this marker later brings the stored city back.
            mMarkerTags.put(mrkr, tInfo);
            CameraPosition cameraPosition = new CameraPosition.Builder()
                    .target(latLon).zoom(10).build();
            googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
        } catch (JSONException | NullPointerException e) {
            // Without a stored position (detail is null) the taps below still work.
            e.printStackTrace();
        }
        googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng ltLn) {
                boolean isOnline = Utils.isOnline(DetailActivity.this);
                // When offline, a tap shows the no-network dialog instead of starting a request.
                if (isOnline) {
                    GetInfo getInfo = new GetInfo();
                    getInfo.execute(ltLn);
                } else {
                    hd = new HelpDialog(DetailActivity.this, getResources().getString(R.string.nonet_msg));
                    hd.show();
                }
            }
        });

        googleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                // Both places that add markers also put them in mMarkerTags. Returning false keeps
                // the map's default marker behaviour of centering the marker and opening its info
                // window.
                setInfo(mMarkerTags.get(marker));
                return false;
            }
        });
    }

    @Override
    public void onBackPressed() {
        finish();
        overridePendingTransition(R.anim.push_left_in, R.anim.push_right_out);
        super.onBackPressed();
    }

    /**
     * Maps a bearing in degrees to one of 16 compass points; subtracting 11.25 centers each
     * 22.5-degree sector on its point. Example: 0 becomes 348.75, index 15, "N"; 30 becomes 18.75,
     * index 0, "NNE". Inputs from 0 to 360 stay inside the array.
     */
    private String getDirection(double deg) {
        deg = deg - 11.25;
        if (deg < 0) deg += 360d;
        int ind = (int) (deg / 22.5);
        String[] dirs = {"NNE", "NE", "ENE",
                "E", "ESE", "SE", "SSE",
                "S", "SSW", "SW", "WSW",
                "W", "WNW", "NW", "NNW", "N"
        };
        return dirs[ind];
    }

    /**
     * An untitled dialog the user cannot cancel; GetInfo.onPostExecute dismisses it whether or not
     * the fetch worked.
     */
    private void showProgressDialog() {
        progressDialog = new Dialog(this, R.style.ThemeDialogCustom);
        progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        progressDialog.setContentView(R.layout.custom_progress_dialog);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    /**
     * Fetches current conditions for a tapped point. The progress dialog is shown on the UI
     * thread, and the request and parse run off it. On success the point becomes the shown entry
     * with its own marker.
     */
    class GetInfo extends AsyncTask<LatLng, Void, TempInfo> {
        /**
         * Set in doInBackground and read in onPostExecute, which runs after it.
         */
        LatLng ltLn;

        @Override
        protected void onPreExecute() {
            showProgressDialog();
            super.onPreExecute();
        }

        @Override
        protected TempInfo doInBackground(LatLng... params) {
            ltLn = params[0];
            // URL_CORDS is a format string taking latitude, then longitude; URL_ID is appended
            // after it.
            String url = String.format(URL_CORDS, ltLn.latitude, ltLn.longitude) + URL_ID;
            JSONObject data = Utils.callWebService(url);
            TempInfo ti;
            try {
                ti = Utils.parseInfo(data);
            } catch (JSONException | NullPointerException e) {
                ti = null;
                e.printStackTrace();
            }
            return ti;
        }

        @Override
        protected void onPostExecute(TempInfo ti) {
            if (ti != null) {
                setInfo(ti);
                MarkerOptions marker = new MarkerOptions().position(ltLn).title(ti.city);
                Marker mrkr = googleMap.addMarker(marker);
                mrkr.showInfoWindow();
                // tInfo equals ti here because setInfo has just assigned it, so the marker maps to
                // the fetched entry.
                mMarkerTags.put(mrkr, tInfo);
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

    /**
     * Downloads forecast entries for the city that is current when the task is made. On the UI
     * thread the entries go into that city's forecastData, so a later setInfo on it rebuilds the
     * strip, and into lTempInfo, which backs the visible adapter, if the city is still shown.
     */
    private class GetForecastData extends AsyncTask<Void, Void, Void> {
        /**
         * Captured when getForecast creates the task, so switching cities during the download does
         * not redirect the results.
         */
        private final TempInfo city = tInfo;
        /**
         * Filled off the UI thread and read only in onPostExecute.
         */
        private final ArrayList<TempInfo> entries = new ArrayList<>();

        @Override
        protected Void doInBackground(Void... params) {
            // Keyed by the city's cid. A null response leaves entries empty, but onPostExecute
            // still hides the progress bar.
            String url = URL_5_3_FC + city.cid + URL_ID;
            JSONObject data = Utils.callWebService(url);
            if (data != null) {
                try {
                    JSONArray list = data.getJSONArray("list");
                    for (int i = 0; i < list.length(); i++) {
                        TempInfo ti = Utils.parseInfo(list.getJSONObject(i));
                        entries.add(ti);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void res) {
            super.onPostExecute(res);
            // Cached even if the city is no longer shown, so restoring it through its marker lists
            // these entries.
            city.forecastData.addAll(entries);
            if (city == tInfo) {
                lTempInfo.addAll(entries);
                // setInfo may have shown the button again while the entries were on their way.
                btnForecast.setVisibility(View.GONE);
            }

            icnForecast.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            pbForecast.setVisibility(View.GONE);
            iconAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Wraps lTempInfo itself, not a copy. Changes made by setInfo, GetForecastData or a tap appear
     * once notifyDataSetChanged runs.
     */
    class IconAdapter extends RecyclerView.Adapter<IconAdapter.ViewHolder> {
        private final ArrayList<TempInfo> mDataset;

        public IconAdapter(ArrayList<TempInfo> myDataset) {
            mDataset = myDataset;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v =
                    LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.raw_forecast, parent, false);

            return new ViewHolder(v);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            // The position is passed along so the holder can tag its view for onClick.
            holder.setItem(mDataset.get(position), position);
        }

        @Override
        public int getItemCount() {
            return mDataset.size();
        }

        public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            private final View v;
            private final TextView mDate;
            private final TextView mTime;
            private final ImageView mIcon;

            public ViewHolder(View v) {
                super(v);
                this.v = v;
                v.setOnClickListener(this);
                mDate = (TextView) v.findViewById(R.id.date);
                mTime = (TextView) v.findViewById(R.id.time);
                mIcon = (ImageView) v.findViewById(R.id.img_icon);
            }

            public void setItem(TempInfo ti, int position) {
                // ti.time holds seconds; multiplying by 1000L gives milliseconds in long
                // arithmetic.
                Date d = new Date(ti.time * 1000L);
                mDate.setText(new SimpleDateFormat("EEE", Locale.ENGLISH).format(d));
                mTime.setText(new SimpleDateFormat("HH:mm", Locale.ENGLISH).format(d));
                if (ti.isSelected) {
                    v.setBackgroundResource(R.drawable.header_6);
                } else {
                    v.setBackgroundResource(R.drawable.header_5);
                }
                // The tag carries the adapter position, which onClick uses as the index into
                // lTempInfo.
                v.setTag(position);
                // Icons are cached as <filesDir>/icons/<icon>.png. When that file is missing, the
                // file, the target view and the icon name go to LoadIcon.
                String path = getFilesDir().getAbsolutePath() + "/icons";
                File file = new File(path + "/" + ti.icon + ".png");
                if (file.exists()) {
                    Bitmap b = BitmapFactory.decodeFile(file.getAbsolutePath());
                    mIcon.setImageBitmap(b);
                } else {
                    LoadIcon loadIcon = new LoadIcon(file, mIcon);
                    loadIcon.execute(ti.icon);
                }
            }

            @Override
            public void onClick(View v) {
                // Moves the selection flag from mPrevIndex to the tapped entry and shows its data.
                // Tapping the already selected entry does nothing.
                int index = (Integer) v.getTag();
                if (index != mPrevIndex) {
                    TempInfo ti = lTempInfo.get(index);
                    ti.isSelected = true;
                    lTempInfo.get(mPrevIndex).isSelected = false;
                    notifyDataSetChanged();
                    mPrevIndex = index;
                    setData(ti);
                }

            }
        }
    }
}
