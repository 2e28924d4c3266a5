/*
 * Shows the saved places as a scrollable list with each place's temperature in Fahrenheit and
 * Celsius, read from the local database through dbq. updateData is the single entry point: it
 * re-reads the stored list, then either runs GetTemp to fetch new data in the background, or
 * rebuilds the rows at once with insertList when offline. isTaskRunning stops a second fetch from
 * starting while one is in progress, and it decides in onDestroy who closes the database. The
 * delete button's tag switches between selecting rows (1) and committing the selected ids (0). The
 * add screens return through REQUEST_ADD_PLACE, which triggers a reload.
 */
package com.calbevia;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.appindexing.Action;
import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.common.api.GoogleApiClient;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Date;

public class Temp extends Activity {
	/**
	 * Reassigned on the main thread by updateData and insertList, and read by GetTemp's background
	 * thread.
	 */
	private ArrayList<TempInfo> aList = new ArrayList<TempInfo>(); 
	private PullToRefreshScrollView ptr_sv;
	private LinearLayout lv;
	private Button btnDel;
	private TextView noNet;
	private Dialog progressDialog;
	/**
	 * Set when GetTemp starts and cleared at the end of onPostExecute; while it is set, updateData
	 * only refreshes the offline banner.
	 */
	private boolean isTaskRunning = false;
	private GetTemp getTemp;
	
	/**
	 * Both lists are rebuilt by insertList; delIds holds the database ids of rows tapped in delete
	 * mode.
	 */
	private final ArrayList<ImageView> delButtons = new ArrayList<ImageView>();
	private final ArrayList<Integer> delIds = new ArrayList<Integer>();
	private final static int REQUEST_ADD_PLACE = 50;
	/**
	 * In seconds (1800), to match the seconds-based times compared in doInBackground.
	 */
	private final int UPDATE_TIME =  30*60;
	private DBQuery dbq;
	private boolean isOnline = false;
	
	/**
	 * App Indexing API client.
	 */
    private GoogleApiClient client;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		ptr_sv = (PullToRefreshScrollView) findViewById(R.id.scrollview);
		lv = (LinearLayout) findViewById(R.id.list);
		noNet = (TextView) findViewById(R.id.txt_nonet);
		btnDel = (Button) findViewById(R.id.btn_delete);
		
		dbq = new DBQuery(this); 
		
		isOnline = Utils.isOnline(this);
		// The first load passes false, so a blocking progress dialog is shown.
		updateData(false);
		
		ptr_sv.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
				updateData(true);
			}
		});
		
		String filesPath = getFilesDir().getAbsolutePath();
		File file = new File(filesPath + "/icons");
		// Makes sure the icons directory that insertList reads from exists; mkdirs does nothing
		// when it already does.
		file.mkdirs();
		
		//Ads
		AdView mAdView = (AdView) findViewById(R.id.temp_adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
        
        //App Indexing API client.
        client = new GoogleApiClient.Builder(this).addApi(AppIndex.API).build();
	}
	
	 @Override
    protected void onActivityResult(int requestCode, int resultCode,Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        /**Add City to Temp.*/
        if(requestCode == REQUEST_ADD_PLACE && resultCode == RESULT_OK){
        	// Reloads only when the add screen reports success, so the new place appears in the
        	// list.
        	updateData(false);        
        }
	} 
	
	 private void updateData(boolean isPTR){
		 // Connectivity is checked again on every call, so the no-network banner follows the
		 // current state.
		 isOnline = Utils.isOnline(this);
			if(isOnline){
				noNet.setVisibility(View.GONE);
			}else{				
				noNet.setVisibility(View.VISIBLE);
			}
			if(isTaskRunning == false){
				// Resets to delete mode, because rebuilding the rows drops any pending selections.
				btnDel.setText(R.string.delete);
				btnDel.setTag(1);
				// Loaded before the task starts, so doInBackground iterates over the current rows.
				aList = dbq.getList();
				if(isOnline){
					isTaskRunning = true;
					getTemp = new GetTemp(isPTR);
					getTemp.execute();
				}else{
					/**Insert list.*/
					insertList();
					// Offline there is no task to finish the pull-to-refresh, so it is completed
					// here.
					if(isPTR){						
						ptr_sv.onRefreshComplete();
					}
				}			
			}
	 }
	
	private void showProgressDialog() {   
		progressDialog = new Dialog(this, R.style.ThemeDialogCustom);
        progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        progressDialog.setContentView(R.layout.custom_progress_dialog);
        // Cannot be dismissed by the user; onPostExecute closes it.
        progressDialog.setCancelable(false);
        progressDialog.show();
	}
	 
	class GetTemp extends AsyncTask<Void, Void, Void>{
		/**
		 * Service ids whose stored data is stale; they are sent in one batched request.
		 */
		final ArrayList<Long> lCtid = new ArrayList<Long>();
		final boolean isPTR;
		
		public GetTemp(boolean isPTR){			
			this.isPTR = isPTR;
		}
		
		@Override
		protected void onPreExecute() {
			/**Show dialog.*/
			if(isPTR == false){					
				// A pull-to-refresh already shows its own indicator, so the dialog is only shown
				// for other calls.
				showProgressDialog();
			}
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... params) {
			// Seconds since the epoch, the unit used by TempInfo.time.
			final long curTime = (new Date().getTime()/1000);
			for(int i = 0; i < aList.size(); i++){
				final TempInfo ti = aList.get(i);
				// A cid of 0 means the place has no service id yet; each such place is looked up
				// by name in its own request.
				if(ti.cid == 0){
					// Get data by city name.
					Utils.getInfoByCity(ti.id, ti.city, dbq);
				}else{
					/**Add all cid to list to get that temperature information.*/
					if(curTime - ti.time > UPDATE_TIME){
						lCtid.add(ti.cid);
					}
				}
			}
			if(lCtid.size() > 0){
				// The ids are joined with commas, for example "5,7".
				Utils.getInfoByIds(TextUtils.join(",", lCtid), dbq);
			}else{
				try {
					// When nothing is stale, the task still waits half a second before
					// onPostExecute rebuilds the list.
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
                
			return null;
		}
		
		@Override
        protected void onPostExecute(Void result) {
			/**Insert list.*/
			insertList();
			/**Hide dialog.*/
			if(progressDialog != null && progressDialog.isShowing()){
				progressDialog.dismiss();
			}
			if(isPTR){						
				ptr_sv.onRefreshComplete();
			}
			// Cleared last, so the next updateData can start a new task.
			isTaskRunning = false;
		}

		/** Runs instead of onPostExecute once onDestroy has cancelled the task. */
		@Override
		protected void onCancelled() {
			// onDestroy skipped closing while the task was running, so the database is closed
			// here.
			dbq.closeDatabase();
		}
		
	}
	
    /***
     * Open add place screen.
     * @param v Button show map view.
     */
    public void showMapView(View v){
		final Intent i = new Intent(this, MapViewActivity.class);
		// The result comes back to onActivityResult, where REQUEST_ADD_PLACE triggers a reload.
		startActivityForResult(i, REQUEST_ADD_PLACE);
		overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
    }
    
    /***
     * Refresh data.
     * @param v ImagView refresh.
     */
    public void refreshData(View v){
    	updateData(false);
    }
    
    /***
     * Delete button handler, it's will changing by selected cities.
     * @param v Button delete/done.
     */
    public void delete(View v){
		final Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.btn_zoom_in);
		// The tag is set as an Integer, so it is read back through its string form.
		final int tag = Integer.parseInt(v.getTag().toString());
		
    	// The tag is read once, so after it flips to 0 here the commit branch does not also run on
    	// the same click.
    	if(tag == 1){
    		((Button)v).setText(R.string.done);
    		v.setTag(0);
    		for (ImageView b : delButtons) {
				b.setVisibility(View.VISIBLE);
				b.setAnimation(anim);
			}
    	}
		// After deleting, the button goes back to tag 1, even while a task is running.
		if(tag == 0){
			/**Delete selected cities.*/
	    	dbq.deleteCity(delIds);
			((Button)v).setText(R.string.delete);
			v.setTag(1);
			// insertList, reached through updateData, clears delIds; while a task is running the
			// rows are rebuilt later by onPostExecute.
			updateData(false);
		}
    }
    
    /***
     * Add city screen handler.
     * @param v
     */
    public void addCity(View v){
		Intent i = new Intent(v.getContext(), Add.class);
		startActivityForResult(i, REQUEST_ADD_PLACE);
		overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
    }
    
	@SuppressLint("InflateParams")
	private void insertList(){
		// Re-read so the rows reflect what GetTemp wrote to the database.
		aList = dbq.getList();
		delIds.clear();
		delButtons.clear();
		lv.removeAllViews();
		for (final TempInfo listItem : aList) {
			// Inflated without a parent, which is why InflateParams is suppressed.
			View view = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.iteam, null);
			((TextView) view.findViewById(R.id.itm_text)).setText(listItem.city);
			((TextView) view.findViewById(R.id.itm_cntry)).setText(listItem.country);
			((TextView) view.findViewById(R.id.itm_fer)).setText(Utils.getFahrenheit(listItem.temp));
			((TextView) view.findViewById(R.id.itm_cel)).setText(Utils.getCelcius(listItem.temp));
			ImageView icon = (ImageView) view.findViewById(R.id.img_icon);
			
			final String path = getFilesDir().getAbsolutePath()+ "/icons";
			// For example, icon "abc" maps to files/icons/abc.png.
			File file = new File(path + "/" + listItem.icon + ".png");
			// Names that resolve outside the icons folder, such as ones containing "..", leave the
			// row without an image.
			if(!isInFolder(new File(path), file)){
				// Icon name does not map to a file in the icons folder.
			}else if(file.exists()){
				Bitmap b = BitmapFactory.decodeFile(file.getAbsolutePath());
				icon.setImageBitmap(b);
			}else{
				// A missing icon is loaded asynchronously by LoadIcon, given the target file and
				// the view to fill.
				LoadIcon loadIcon = new LoadIcon(file, icon);
				loadIcon.execute(listItem.icon);
			}
			
			/**Delete button.*/
			final ImageView del = (ImageView) view.findViewById(R.id.btn_delete);
			// The overlay marks the row as selected once its delete icon is tapped.
			final LinearLayout over = (LinearLayout) view.findViewById(R.id.over_layer);
			delButtons.add(del);
			del.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					delIds.add(listItem.id);
					over.setVisibility(View.VISIBLE);
					// Hiding the icon prevents the same row from being added again before the next
					// rebuild.
					del.setVisibility(View.INVISIBLE);
				}
			});
	
			/**Add detail on click.*/
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The detail screen receives the database id under "ID".
					Intent i = new Intent(Temp.this, DetailActivity.class);
					i.putExtra("ID", listItem.id);
					startActivity(i);
					overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
				}
			});
			lv.addView(view);
		}
	}
    
    private static boolean isInFolder(File folder, File file){
    	try {
    		// The trailing separator stops a sibling folder such as "icons2" from matching the
    		// "icons" prefix; canonical paths resolve ".." and symbolic links first, and an
    		// IOException counts as outside.
    		String base = folder.getCanonicalPath() + File.separator;
    		return file.getCanonicalPath().startsWith(base);
    	} catch (IOException e) {
    		return false;
    	}
    }
    
    @Override
    protected void onDestroy() {
    	// The database is closed before the activity is torn down, or by a running GetTemp once
    	// its writes are done.
    	if (isTaskRunning) getTemp.cancel(false);
    	else dbq.closeDatabase();
    	super.onDestroy();
    }
		
	/**Export db*/
    public void exportDB(String databaseName, Context con){
		// Copies the named database from the app's data directory to the root of external storage
		// under the same name, but only if that storage is writable and the source file exists;
		// any error is printed and swallowed.
		try {
	        File sd = Environment.getExternalStorageDirectory();
	        File data = Environment.getDataDirectory();
	
	        if (sd.canWrite()) {
	            String currentDBPath = "//data//" + con.getPackageName() +"//databases//" + databaseName;
	            File currentDB = new File(data, currentDBPath);
	            File backupDB = new File(sd, databaseName);
	
	            if (currentDB.exists()) {
	                FileChannel src = new FileInputStream(currentDB).getChannel();
	                FileChannel dst = new FileOutputStream(backupDB).getChannel();
	                // Copies the whole file in one call, starting at position 0 for src.size()
	                // bytes.
	                dst.transferFrom(src, 0, src.size());
	                src.close();
	                dst.close();                
	            }
	        }
	    } catch (Exception e) {
	    	e.printStackTrace(); 
	    }
	}
    
    /**Starts App Indexing for this screen.*/
    @Override
    public void onStart() {
        super.onStart();
        // The client is connected before indexing starts; onStop ends indexing before
        // disconnecting, in the reverse order.
        client.connect();
        Action viewAction = Action.newAction(
                Action.TYPE_VIEW,
                "Weather",
                Uri.parse("http://host/path"),
                Uri.parse("android-app://com.calbevia/http/host/path")
        );
        AppIndex.AppIndexApi.start(client, viewAction);
    }

    /**Ends App Indexing for this screen.*/
    @Override
    public void onStop() {
        super.onStop();
        Action viewAction = Action.newAction(
                Action.TYPE_VIEW,
                "Weather",
                Uri.parse("http://host/path"),
                Uri.parse("android-app://com.calbevia/http/host/path")
        );
        AppIndex.AppIndexApi.end(client, viewAction);
        client.disconnect();
    }
}
