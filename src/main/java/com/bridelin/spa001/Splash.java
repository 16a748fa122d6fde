/*
 * Startup screen that sets the server base address, configures the image loader once, then checks
 * the server's update status before opening MainActivity. With a network, TaskAggiornamento
 * fetches a JSON status. When the app is active and the server timestamp is newer than the stored
 * one, it wipes the image caches and the "mypref" data in which detail screens cache items, then
 * records the new timestamp, refresh flags and store links. When the app is inactive it wipes
 * everything. Without a network it waits three seconds and moves on, and either way the splash
 * finishes so back navigation skips it.
 */
package com.bridelin.spa001;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.bridelin.spa001.web.WebServices;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class Splash extends Activity{
	
	private Activity activity;
	private SharedPreferences pref;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);
		pref=getSharedPreferences("mypref", MODE_PRIVATE);
		activity=this;
			getActionBar().hide();

		
		//valorizzare questo campo con url 
		getSharedPreferences("news", MODE_PRIVATE).edit().clear().commit();
		getSharedPreferences("news", MODE_PRIVATE).edit().putString("urlgenerico", "http://service.example/app/").commit();
		
		
		
		ImageLoader imageLoader=ImageLoader.getInstance();
		// ImageLoader is a process-wide singleton, so the configuration is applied only the first
		// time; a relaunched splash in the same process finds it already set up.
		if(!imageLoader.isInited()){
			  // The disc cache is capped at 2000 files and 50*1024*1024 = 52,428,800 bytes, with
			  // MD5-hashed file names; the weak memory cache lets the garbage collector reclaim
			  // bitmaps.
			  ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
		  .threadPoolSize(5)
		  .threadPriority(Thread.MAX_PRIORITY)
		  .memoryCache(new WeakMemoryCache())
		  .discCacheFileCount(2000)
		  .discCacheSize(50*1024*1024)
		 .discCacheFileNameGenerator(new Md5FileNameGenerator())
		  .build();
		  
		  imageLoader.init(config);

		}
		  
		if(Utilities.networkStatus(Splash.this)){
			new TaskAggiornamento(this).execute((Void) null);
		}
		else{
			Toast.makeText(this,"Impossibile controllare gli aggiornamenti!",Toast.LENGTH_LONG).show();
			 // Sleeps 3000 ms off the UI thread, then opens MainActivity and finishes; an
			 // interrupt lands in the catch and skips the navigation.
			 Thread myThread= new Thread(){
					@Override
					public void run() {
						try {
							sleep(3000);
							Intent in=new Intent(activity,MainActivity.class);
							startActivity(in);
							finish();
							
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				};

			myThread.start();
		}

	}
	
	
	public class TaskAggiornamento extends AsyncTask<Void, Void, Void> {
		private Context context;
		private JSONObject jo;
		/**
		 * Starts at -1 and changes only once a server value has been read.
		 */
		private Long timeAggiornamentoServer;

		public TaskAggiornamento(Context ctx) {
			context = ctx;
			timeAggiornamentoServer = -1L;

		}
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
				Log.i("aggiorna","aggiorna "+(pref.getLong("TimeAggiornamentoApp",-1)));
			    
			

		}

		@Override
		protected Void doInBackground(Void... params) {
			Log.i("home", "taskaggiornamento");
			String spaUrl = getSharedPreferences("news", MODE_PRIVATE).getString("urlgenerico", "")+"generico.php";

			InputStream is = WebServices
					.WebServicesRequest(spaUrl);
			if (is != null) {
				Log.i("home", is.toString());
			}
			
			 // A null result skips every preference change, but onPostExecute still opens
			 // MainActivity.
			 jo = WebServices.getAll(is);
			if(jo!=null){
				SharedPreferences.Editor editor=pref.edit();
				try {
				    // Only Attivo equal to 1 counts as active; any other value takes the wipe
				    // branch below.
				    if(jo.getInt("Attivo")==1){
				    	
				    	timeAggiornamentoServer =  jo.getLong("TimeAggiornamento"); 
						    // newer content on the server: drop all cached data
						    if (timeAggiornamentoServer>pref.getLong("TimeAggiornamentoApp",-1)) {
						    	ImageLoader.getInstance().clearDiscCache();
						    	ImageLoader.getInstance().clearMemoryCache();
						    	// Editor.clear is applied before the puts of the same commit,
						    	// whatever the call order, so the new timestamp and refresh flags
						    	// survive it.
						    	editor.clear();
								 editor.putLong("TimeAggiornamentoApp",timeAggiornamentoServer );
								 editor.putBoolean("aggiornaHome",true);
						    	editor.putBoolean("aggiornaContatti",true);
								editor.putBoolean("aggiornaNews",true);
						    	editor.putBoolean("aggiornaGallery",true);
						    	editor.putBoolean("aggiornaVetrina",true);
								editor.commit();
								Log.i("aggiorna","aggiorna "+(pref.getLong("TimeAggiornamentoApp",-1)+" "+timeAggiornamentoServer));
							    // The clear above also removed the store links, so they are
							    // written again with a second commit.
							    editor.putString("playstore",jo.getString("PlayStore"));
							    editor.putString("appstore",jo.getString("AppStore"));
							    editor.commit();
							  
							}
						
						}
					else{
						
					
					
					// This drops TimeAggiornamentoApp too, so the next active response counts as
					// newer.
					pref.edit().clear().commit();
					 ImageLoader.getInstance().clearDiscCache();	
				     ImageLoader.getInstance().clearMemoryCache();
					// doInBackground runs off the UI thread, so the toast is posted to it.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(getBaseContext(), "Applicazione non più attiva",
									Toast.LENGTH_SHORT).show();
						}
					});
					
				    }

				} catch (JSONException e) {
					e.printStackTrace();
				}
					Log.i("home", jo.toString());
			}
			else{
				Log.i("Splash", "json object null");
			}

			return null;

		}

		@Override
		protected void onPostExecute(final Void unused) {
			super.onPostExecute(unused);
			Log.i("home", "taskaggiornamento");
			// Runs after each handled outcome of the check, including a null response or JSON
			// error, so the app always moves on to MainActivity.
			Intent h= new Intent(context,MainActivity.class);
			   
			startActivity(h);
			finish();

		}
	}

}
