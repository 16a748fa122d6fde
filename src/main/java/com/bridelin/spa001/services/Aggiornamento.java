/*
 * Runs a background loop that, every 15 seconds while the network is available, launches a task
 * that fetches a JSON status from "generico.php", whose base URL comes from the "news"
 * preferences. The task compares the server's "TimeAggiornamento" with the "TimeAggiornamentoApp"
 * value stored in the "mypref" preferences. When the server's value is newer, it clears the image
 * caches and preferences, then sets per-section refresh flags and store links. When "Attivo" is
 * not 1, it wipes preferences and caches and shows a toast. onCreate builds the thread,
 * onStartCommand starts it, and onDestroy ends the loop through the shared volatile flag.
 */
package com.bridelin.spa001.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import com.bridelin.spa001.Utilities;
import com.bridelin.spa001.web.WebServices;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class Aggiornamento extends Service {
	/**
	 * Volatile so that the write in onDestroy on the main thread is seen by the polling thread;
	 * the loop exits only after the current sleep and check finish.
	 */
	private volatile boolean continua;
	private Thread myThread;
	private SharedPreferences pref;
	private Context context;
	@Override
	public void onCreate() {
		pref = getSharedPreferences("mypref", MODE_PRIVATE);
		Log.i("service", "create");
		continua=true;
		context=this;
		// polls the server for updates until the service is destroyed
		myThread = new Thread() {
            @Override
            public void run() {
                while (continua){
                    try {
                    	Log.i("service", "wait");
                        // Sleeping before the first check means no request is made during the
                        // first 15 seconds after start.
                        sleep(15000L);   
                        if(Utilities.networkStatus(context)){
                        	new TaskAggiornamento().execute((Void) null);
                        }
                        
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    
               }
                 Log.i("service", "fine ciclo");
             } 
         };
	}
public class TaskAggiornamento extends AsyncTask<Void,Void,Void> {
        private JSONObject jo;
        private Long timeAggiornamentoServer=-1L;
        /**
         * Written in doInBackground and read in onPostExecute, which AsyncTask runs only after
         * doInBackground has returned.
         */
        private boolean disattivata = false;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Log.i("service", "aggiorna");
        }
        @Override
        protected Void doInBackground(Void... params) {
            Log.i("home", "taskaggiornamento");
        	InputStream is = WebServices.WebServicesRequest(context.getSharedPreferences("news", MODE_PRIVATE).getString("urlgenerico", "")+ "generico.php");
            if(is!=null)
        		Log.i("home",is.toString());
            jo = WebServices.getAll(is);
            if (jo != null) {
            	SharedPreferences.Editor editor=pref.edit();
                try{
                	if(jo.getInt("Attivo")==1){
                        // A missing or non-numeric "TimeAggiornamento" throws JSONException, which
                        // is caught below, so nothing is committed on that poll.
                        timeAggiornamentoServer=jo.getLong("TimeAggiornamento");
                        // a newer server timestamp invalidates all cached content
                        if(timeAggiornamentoServer>pref.getLong("TimeAggiornamentoApp", -1)){
                        	ImageLoader.getInstance().clearDiscCache();
                        	ImageLoader.getInstance().clearMemoryCache();
                        	// An editor's clear is applied first at commit regardless of call
                        	// order, so every older key is dropped while the timestamp, flags and
                        	// links put below survive.
                        	editor.clear();
                		    // With nothing stored, the default of -1 means a server time of 1000
                		    // enters this branch; a later poll that still reports 1000 does not,
                		    // because 1000 > 1000 is false.
                		    editor.putLong("TimeAggiornamentoApp", timeAggiornamentoServer);
                		    editor.putBoolean("aggiornaHome", true);
                		    editor.putBoolean("aggiornaContatti", true);
                		    editor.putBoolean("aggiornaNews", true);
                		    editor.putBoolean("aggiornaGallery", true);
                		    editor.putBoolean("aggiornaVetrina", true);
                        	// Reads the stored value before commit, so this logs the previous
                        	// timestamp, not the new one.
                        	Log.i("aggiorna","aggiorna "+pref.getLong("TimeAggiornamentoApp", -1)+" "+timeAggiornamentoServer);
                        	editor.putString("playstore", jo.getString("PlayStore"));
                        	editor.putString("appstore", jo.getString("AppStore"));
                		    editor.commit();
                        }
                    }else{
                    	// Removing "TimeAggiornamentoApp" here means that if the server later
                    	// reports Attivo 1 again, the next poll triggers a full refresh.
                    	pref.edit().clear().commit();
                    	ImageLoader.getInstance().clearDiscCache();
                    	ImageLoader.getInstance().clearMemoryCache();
                    	disattivata = true;
                    }
                }catch(JSONException e){
                    e.printStackTrace();
                }
                Log.i("service", jo.toString());
            }else{
            	Log.i("service", "json object null");
            }
            return null;
        }
        @Override
        protected void onPostExecute(Void a) {
            super.onPostExecute(a);
            if(disattivata)
            	Toast.makeText(getBaseContext(),"Applicazione non più attiva", Toast.LENGTH_SHORT).show();
            Log.i("service", "finish");
        }
	}
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A second start while the service runs keeps the thread already polling.
		if (myThread.getState() == Thread.State.NEW)
			myThread.start();
		// START_STICKY asks the system to recreate the service after it is killed; the new
		// instance builds a fresh thread in onCreate.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		continua=false;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
