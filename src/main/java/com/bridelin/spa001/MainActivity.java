package com.bridelin.spa001;

import android.app.ActionBar;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bridelin.spa001.adapter.TabsPagerAdapter;
import com.bridelin.spa001.services.Aggiornamento;
import com.bridelin.spa001.web.Registra;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.IOException;
import java.util.GregorianCalendar;
import java.util.Locale;

/**
 * Activity that starts when the user opens the app. It registers the device with
 * Google Cloud Messaging and shows five tabs in a swipeable pager.
 */
public class MainActivity extends FragmentActivity implements ActionBar.TabListener {

	private ViewPager viewPager;
	private TabsPagerAdapter mAdapter;
	private ActionBar actionBar;

	public static final String EXTRA_MESSAGE = "message";
	public static final String PROPERTY_REG_ID = "registration_id";
	/**
	 * Used as the preference key under which the version code is stored, not as a version value.
	 */
	private static final String PROPERTY_APP_VERSION = "1.0";
	private SharedPreferences pref;
	/*
	 * Google Cloud Services implementation
	 */
	protected String SENDER_ID = "YOUR_SENDER_ID";
	private final static String TAG = "MainActivity";
	private GoogleCloudMessaging gcm = null;
	private String regid = null;
	private Context context = null;
	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
	private TextView tabTitle;
	private Intent serviceIntent; 
	private int startTab;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		//intent for service that updates application data
		serviceIntent= new Intent(getApplicationContext(),Aggiornamento.class);

		//tab to show at start, passed by the caller
		startTab=getIntent().getIntExtra("news2", 0);
		
		context=this;

		Log.i("news2", ""+startTab);
		// Epoch milliseconds do not depend on the calendar's locale, so this logs the current
		// time.
		Log.i("time", ""+new GregorianCalendar(Locale.ITALY).getTimeInMillis());

		//default preferences
		pref=getSharedPreferences("mypref", MODE_PRIVATE);

		//initialization of Image Loader Configuration for scrolling efficiency
		if(!ImageLoader.getInstance().isInited())
		{
			// The loader is a process-wide singleton. GalleryFull uses it without configuring it,
			// so this setup must run before that activity shows images, and the guard keeps a
			// later onCreate from reconfiguring it. It uses up to 5 download threads. The disc
			// cache holds at most 2000 files and 50 * 1024 * 1024 = 52,428,800 bytes, with files
			// named by the MD5 of the URL. Weak references let the memory cache drop bitmaps under
			// memory pressure.
			ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this) 
			.threadPoolSize(5) 
			.threadPriority(Thread.MAX_PRIORITY)
			.memoryCache(new WeakMemoryCache())
			.discCacheFileCount(2000)
			.discCacheSize(50 * 1024 * 1024)
			.discCacheFileNameGenerator(new Md5FileNameGenerator())
			.build();

			ImageLoader.getInstance().init(config);
		}
		//verify that the device has google service play installed
		if (checkPlayServices()){

			gcm = GoogleCloudMessaging.getInstance(this);
			
			// An empty string means no token has been stored yet in the "news" preferences.
			regid = getSharedPreferences("news", MODE_PRIVATE).getString("regId", "");
			Log.i("reg",regid+"---");
			// if the token has not been saved yet, register it, send it to the server
			// and save it in a shared preference
			if (regid.equals(""))
				registerInBackground();
			//else if it is already saved, sends it to the server in background, because network calls can't run on the main thread
			else{
				Log.d(TAG, "No valid Google Play Services APK found.");
				new AsyncTask() {
					protected Object doInBackground(
							Object... params) {
						Registra.reg(regid,context);
						return null;
					}
					protected void onPostExecute(Object result) {
					
					};
				}.execute(null, null, null);
			}
		}

		//setting tab adapter and divider between slides
		viewPager = (ViewPager) findViewById(R.id.pager);
		viewPager.setPageMarginDrawable(R.drawable.divider);
		
		//	use a custom action bar view
		actionBar =getActionBar();
		actionBar.show();
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setCustomView(R.layout.actionbar_style);
		View view = findViewById(android.R.id.home);
		if (view != null) {
			((View) view.getParent()).setVisibility(View.GONE);
			view.setVisibility(View.GONE);
		}
		actionBar.setDisplayShowTitleEnabled(false);


		// Tab positions 0 to 4 follow the order of the newTab calls below, and the switches in
		// onTabSelected and onTabUnselected rely on that order.
		tabTitle=(TextView) findViewById(R.id.tab);

		//	adding tab passing images and text
		newTab(R.drawable.ico_home, "HOME");

		newTab(R.drawable.ico_vetrina, "shop");

		newTab(R.drawable.ico_news, "news");

		newTab(R.drawable.ico_gallery, "gallery");

		newTab(R.drawable.ico_contatti, "info");

		// The adapter is set before tab navigation is enabled. Enabling it can select the first
		// tab and call onTabSelected, which uses viewPager and tabTitle.
		mAdapter = new TabsPagerAdapter(getSupportFragmentManager());
		viewPager.setAdapter(mAdapter);

	
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

		// Swiping selects the matching tab, whose listener then asks for the same page again.
		// ViewPager ignores a request for the page already current, so the two listeners do not
		// loop.
		viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				getActionBar().setSelectedNavigationItem(position);

			}
		});
		//select the tab requested by the intent
		viewPager.setCurrentItem(startTab);
	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}

	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
		//	change tabs title and color

		int pos= tab.getPosition();
		viewPager.setCurrentItem(pos);

		switch(pos) {  

		case 0:    
			tabTitle.setText("HOME");
			((TextView)tab.getCustomView().findViewById(R.id.txt_tab)).setTextColor(getResources().getColor(R.color.testo_tab_sel));
			break; 
		case 1: 
			tabTitle.setText("SHOP");
			((TextView)tab.getCustomView().findViewById(R.id.txt_tab)).setTextColor(getResources().getColor(R.color.testo_tab_sel));
			break;  
		case 2: 
			tabTitle.setText("NEWS");
			((TextView)tab.getCustomView().findViewById(R.id.txt_tab)).setTextColor(getResources().getColor(R.color.testo_tab_sel));
			break;  
		case 3:   
			tabTitle.setText("GALLERY");

			((TextView)tab.getCustomView().findViewById(R.id.txt_tab)).setTextColor(getResources().getColor(R.color.testo_tab_sel));
			break;  
		case 4:   
			tabTitle.setText("INFO");
			((TextView)tab.getCustomView().findViewById(R.id.txt_tab)).setTextColor(getResources().getColor(R.color.testo_tab_sel));
			break;  
		}  
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
		int pos= tab.getPosition();
		// Clears any background set on the tab being left.
		tab.getCustomView().setBackgroundResource(R.color.trasparent);
		switch(pos) {  

		case 0:    
			((TextView)tab.getCustomView().findViewById(R.id.txt_tab)).setTextColor(getResources().getColor(R.color.testo_tab));
			break; 
		case 1: 
			((TextView)tab.getCustomView().findViewById(R.id.txt_tab)).setTextColor(getResources().getColor(R.color.testo_tab));
			break;  
		case 2: 
			((TextView)tab.getCustomView().findViewById(R.id.txt_tab)).setTextColor(getResources().getColor(R.color.testo_tab));
			break;  
		case 3:   
			((TextView)tab.getCustomView().findViewById(R.id.txt_tab)).setTextColor(getResources().getColor(R.color.testo_tab));
			break;  
		case 4:   
			((TextView)tab.getCustomView().findViewById(R.id.txt_tab)).setTextColor(getResources().getColor(R.color.testo_tab));
			break;  
		}  
	}


	//when app is in foreground
	@Override
	protected void onResume() {
		super.onResume();
		// This may close the activity when Play Services is missing and the user cannot fix it.
		// The update service is started here and stopped in onPause, so it runs only while this
		// activity is in the foreground.
		checkPlayServices();
		//start the service that updates application data
		startService(serviceIntent);
	}

	//when app passes to background
	@Override
	protected void onPause() {
		super.onPause();
		Log.i("pausa", "pausa");
		stopService(serviceIntent);
	}

	/*
	 * Methods to recognize if device has google service play, and gets the registration token
	 */
	private boolean checkPlayServices() {
		// Returns true only when Play Services is usable. An error the user can fix returns false
		// without closing; any other error also finishes the activity.
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		if (resultCode != ConnectionResult.SUCCESS) {
			if (!GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
				Log.d(TAG, "This device is not supported - Google Play Services.");
				finish();
			}
			return false;
		}
		return true;
	}


	/**
	 * Returns "" when no token is stored or when it was saved under a different version code.
	 * Integer.MIN_VALUE as the default makes a missing version count as different.
	 */
	private String getRegistrationId(Context context) {

		final SharedPreferences prefs = getGCMPreferences(context);
		String registrationId = prefs.getString(PROPERTY_REG_ID, "");
		if (registrationId.isEmpty()) {
			Log.d(TAG, "Registration ID not found.");
			return "";
		}
		// Check if app was updated; if so, the registration ID is discarded
		int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
		int currentVersion = getAppVersion(context);
		if (registeredVersion != currentVersion) {
			Log.d(TAG, "App version changed.");
			return "";
		}
		return registrationId;
	}

	private SharedPreferences getGCMPreferences(Context context) {

		return getSharedPreferences(MainActivity.class.getSimpleName(),
				Context.MODE_PRIVATE);
	}

	private static int getAppVersion(Context context) {
		try {
			PackageInfo packageInfo = context.getPackageManager()
					.getPackageInfo(context.getPackageName(), 0);
			return packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {

			// The app's own package is expected to be found, so failure is treated as
			// unrecoverable.
			throw new RuntimeException("Could not get package name: " + e);
		}
	}


	/*
	 * registers with google cloud services in background, sends the token to the server
	 * and saves it in a shared_preference
	 */
	private void registerInBackground() {
		// The token is stored only after register and Registra.reg return. If register throws
		// IOException, nothing is saved and the next onCreate tries again.
		new AsyncTask() {
			protected Object doInBackground(Object... params) {
				try {
					if (gcm == null) {
						gcm = GoogleCloudMessaging.getInstance(context);
					}
					regid = gcm.register(SENDER_ID);
					Registra.reg(regid,context);
					getSharedPreferences("news", MODE_PRIVATE).edit().putString("regId", regid).commit();

					Log.d(TAG, "########################################");
					Log.d(TAG, "Current Device's Registration ID is: "+regid);
				}
				catch (IOException ex) {
				}
				return null;
			}

			protected void onPostExecute(Object result) {

			};
		}.execute(null, null, null);
	}
	
	/**
	 * @param immagine
	 * @param testo
	 * Method to customise a new tab, passing the image on the left and the text on the right
	 */
	private void newTab(int immagine,String testo){
		ActionBar.Tab tab = actionBar.newTab();
		tab.setCustomView(R.layout.tab_view);
		((ImageView)tab.getCustomView().findViewById(R.id.imm_tab)).setImageResource(immagine);
		((TextView)tab.getCustomView().findViewById(R.id.txt_tab)).setText(testo);
		tab.setTabListener(this);
		actionBar.addTab(tab);
	}



}
