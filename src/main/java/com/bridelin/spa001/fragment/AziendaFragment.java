/*
 * Shows a company page (logo image, subtitle, logo text, HTML content and a Gallery of photos),
 * and popola reads all of it from the "mypref" preferences. onCreateView starts a TaskHome
 * download when the "aggiornaHome" flag (true by default) is set and the network is up, clearing
 * the flag first; otherwise it fills the views from stored values, but only when "waitHome" shows
 * that an earlier fill has completed. TaskHome fetches home.php under the "urlgenerico" base taken
 * from the "news" preferences on a background thread, then on the UI thread stores the JSON fields
 * and the space-joined photo URLs and calls popola. On any failure it sets "aggiornaHome" again,
 * so the next view creation retries. The url array is shared between popola and the gallery's
 * ImageAdapter.
 */
package com.bridelin.spa001.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bridelin.spa001.R;
import com.bridelin.spa001.Utilities;
import com.bridelin.spa001.web.WebServices;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AziendaFragment extends Fragment {

	private ImageView logoImg;
	private TextView descrizione;
	private TextView sottotitolo;
	private TextView logo;
	private LinearLayout contenuto;
	private ProgressBar progressBar;
	private DisplayImageOptions defaultOptions;
	private ImageLoader imageLoader;
	private SharedPreferences pref;
	private Activity activity;
	private boolean aggiornato;
	/**
	 * Photo URLs shared with ImageAdapter, whose getCount returns this array's length.
	 */
	private String[] url;
	private Gallery g;
	private View rootView;
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		rootView = inflater
				.inflate(R.layout.activity_azienda_fragment, container, false);
		
		activity = this.getActivity();
		
		logoImg = (ImageView) rootView.findViewById(R.id.logoImg);
		descrizione = (TextView) rootView.findViewById(R.id.descrizione);
		sottotitolo = (TextView) rootView.findViewById(R.id.sottotitolo);
		logo = (TextView) rootView.findViewById(R.id.logo);
		contenuto = (LinearLayout) rootView.findViewById(R.id.contenuto);
		progressBar = (ProgressBar) rootView.findViewById(R.id.spinner);
		imageLoader = ImageLoader.getInstance();
		pref = getActivity().getSharedPreferences("mypref", Context.MODE_PRIVATE);
		defaultOptions = new DisplayImageOptions.Builder()
			.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
			.bitmapConfig(Bitmap.Config.RGB_565)
			.cacheOnDisc(true)
			.resetViewBeforeLoading(true)
			.cacheInMemory(true)
			.displayer(new FadeInBitmapDisplayer(0))
			.build();
		
		// Splitting on single spaces; a missing or empty "homeUrls" gives an array holding one
		// empty string, and "a b" gives two entries.
		url = pref.getString("homeUrls", "").split(" ");
		Log.i("url", url.length +" "+pref.getString("homeUrls", "")); 
		
		aggiornato = pref.getBoolean("aggiornaHome", true);
		
		
		// The flag is cleared and applied before the task starts, so a view created again while
		// the download runs does not start a second one; onPostExecute sets it back to true on
		// failure.
		if(aggiornato && Utilities.networkStatus(activity)){
			//se la home deve essere aggiornata e c'è rete scarico i dati
			SharedPreferences.Editor editor = pref.edit();
			editor.putBoolean("aggiornaHome", false);
			editor.apply();
			new TaskHome().execute();
			
		}else{
			if(pref.getBoolean("waitHome", false))
				popola();
		}
		
		return rootView;
	}
	
	public void display(final ImageView img, final String url, final ProgressBar spinner){
		
		
		
		
		// The spinner is hidden once loading completes or fails.
		imageLoader.displayImage(url, img, defaultOptions, new ImageLoadingListener() {
	     
	    	@Override
	        public void onLoadingStarted(String imageUri, View view) {
	    		spinner.setVisibility(View.VISIBLE);
	        }

	    	@Override
	        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
	    		spinner.setVisibility(View.GONE);
	        }

	     
	    	@Override
	        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
	    		spinner.setVisibility(View.GONE);
	        }

	    	@Override
	        public void onLoadingCancelled(String imageUri, View view) {
	        }
	    });
		

		
		
	}
	
	public class TaskHome extends AsyncTask<Void, Void, Void>{
		InputStream is;
		JSONObject jo;
		JSONObject jo2;
		
		
		
		@Override
		protected void onPreExecute() {
			
			// While the download runs, "waitHome" stays false, so onCreateView does not fill the
			// views from stale stored values; popola sets it back to true.
			pref.edit().putBoolean("waitHome", false).commit();
			
			
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			is = WebServices.WebServicesRequest(activity.getSharedPreferences("news", Context.MODE_PRIVATE).getString("urlgenerico", "")+"home.php");
			if(is != null)
				Log.i("home", is.toString());
			// A null jo is treated as no answer in onPostExecute.
			jo = WebServices.getAll(is);
			
			return null;
		}
		
		
		@Override
		protected void onPostExecute(Void picture) {
			
			//imposto i dati presi nelle shared preferences
			int i;
			// If "Foto" is empty, urls stays "" and "homeUrls" is stored empty.
			String urls = "";
			SharedPreferences.Editor editor = pref.edit();
			
			if(jo != null){
							
				try {
					// A missing key throws JSONException, and then nothing is committed and the
					// answer is handled as no answer.
					editor.putString("sottotitolo", jo.getString("Sottotitolo"));
					editor.putString("logoImg", jo.getString("LogoImg"));
					editor.putString("logo", jo.getString("Logo"));
					editor.putString("contenuto", jo.getString("Contenuto"));
					
					JSONArray ja = jo.getJSONArray("Foto");
					
					
					int nFoto = ja.length();
	
					// Blank entries are skipped once urls is non-empty: for ["a","","b"] the
					// result is "a b". While urls is still "", each entry replaces it, so ["","b"]
					// gives "b".
					if(nFoto > 0){
						// unisco gli url delle foto separandoli con uno spazio
						urls = ja.getString(0);
						Log.i("fotoHOME"+ 0, ja.getString(0));
						for (i = 1; i < nFoto; i++){
							
							if(!urls.equals("")){
								if(!ja.getString(i).equals("")){
									urls = urls + " " + ja.getString(i);
									Log.i("fotoHOME"+ i , ja.getString(i));
								}
									
							}else{
								Log.i("fotoHOME"+ i , ja.getString(i));
								urls = ja.getString(i);
								}
						}
					}
					
					editor.putString("homeUrls", urls);
					
					// Commit runs before popola, which reads the new values back through pref.
					editor.commit();
									
					
					Log.i("log", pref.getString("logoImg", "")+"prova" );
					popola();
				} catch (JSONException e) {
					e.printStackTrace();
					// Clearing jo also sends a parse failure through the failure branch below.
					jo = null;
				}
				
			}
			if(jo == null){
				pref.edit().putBoolean("aggiornaHome", true).commit();
				// shows the data saved by an earlier download, if any
				if(pref.contains("homeUrls"))
					popola();
			}
			
		}	
	}

	private void popola() {
		//IMPOSTO LE VARIE VIEW

		imageLoader.displayImage(pref.getString("logoImg", ""), logoImg, defaultOptions);
		descrizione.setText(Html.fromHtml(pref.getString("contenuto", "")));
		logo.setText(pref.getString("logo", ""));
		sottotitolo.setText(pref.getString("sottotitolo", ""));
		// The array is re-read here so the adapter built below sees the stored "homeUrls" value.
		url = pref.getString("homeUrls", "").split(" ");


		//IMPOSTO LE FOTO NELLA GALLERY
		
		g = (Gallery)rootView.findViewById(R.id.gallery);
	 	//calcolo l'altezza per la gallery
	 	Display display = activity.getWindowManager().getDefaultDisplay();
    	int width = display.getWidth();
    	
		// The height keeps a 640:396 ratio to the screen width; multiplying first keeps integer
		// precision, so a width of 1080 gives 427680 / 640 = 668.
		g.setLayoutParams(new LinearLayout.LayoutParams(
				width, width * 396 / 640));

		
		// A new adapter is built on each fill and reads the url field whenever the Gallery asks
		// for a count or a view.
		g.setAdapter(new ImageAdapter(activity));
		
		contenuto.setVisibility(View.VISIBLE);
		
		if(progressBar.getVisibility() == View.VISIBLE)
			progressBar.setVisibility(View.GONE);
		
		// "waitHome" set to true marks a completed fill, which lets later view creations reuse
		// stored data without downloading.
		if(!pref.getBoolean("waitHome", false))
			pref.edit().putBoolean("waitHome", true).commit();
		
		
	}
	
	//ADAPTER PER LE IMMAGINI DELLA GALLERY
	
	public class ImageAdapter extends BaseAdapter {
		private Context mContext;
		int mGalleryItemBackground;

		public ImageAdapter(Context c) {
			mContext = c;

			// The typed array is recycled right after its one attribute is read.
			TypedArray a = mContext
					.obtainStyledAttributes(R.styleable.Gallery);
			// 0 when the attribute is absent.
			mGalleryItemBackground = a.getResourceId(R.styleable.Gallery_android_galleryItemBackground, 0);
			a.recycle();

			//IMAGE LOADER
			
			imageLoader = ImageLoader.getInstance();
		}

		@Override
		public int getCount() {
			// uso il numero di url delle foto
			return url.length;
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			if (convertView == null) {
				// convert view
				convertView = activity.getLayoutInflater().inflate(
						R.layout.image, parent, false);

				// image view
				ImageView image = (ImageView) convertView.findViewById(R.id.img);
				// progress bar
				ProgressBar spinner = (ProgressBar) convertView.findViewById(R.id.spinner);
				
				
				// setto l'imageview con una immagine 
				if(url.length >= 1){
					Log.i("url", url[position]);
					// Each gallery cell gets its own image view and spinner, and the spinner is
					// toggled by the listener in display.
					display(image, url[position], spinner);
					

				}
				
			}
			return convertView;

		}

	}

}
