package com.bridelin.spa001.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.bridelin.spa001.GalleryFull;
import com.bridelin.spa001.ImageDisplay;
import com.bridelin.spa001.R;
import com.bridelin.spa001.Utilities;
import com.bridelin.spa001.web.WebServices;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;

import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Grid of thumbnail images whose URLs are cached in "mypref" as a space-separated string and
 * refreshed once by TaskGallery.
 */
public class GalleryFragment extends Fragment {

	
	private GridView gridView;
	private ProgressBar spinner;
	private SharedPreferences pref;
	//galleria
	private String [] urlMini;
	private ImageAdapter imageAdapter;
	// Universal Image Loader instance
	private ImageLoader imageLoader;
	private View rootView;

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.activity_gallery_fragment, container, false);
		spinner=(ProgressBar) rootView.findViewById(R.id.spinner);
		
		pref = getActivity().getSharedPreferences("mypref", Context.MODE_PRIVATE);
		//controllo se la galleria ha bisogno di nuovi dati 
		if ((pref.getBoolean("aggiornaGallery", true))
				&& Utilities.networkStatus(getActivity())){
			// Cleared before the task starts, and set back to true only when the response is null
			// or malformed.
			pref.edit().putBoolean("aggiornaGallery", false).commit();
			new TaskGallery().execute();
		}

		else{
			// "waitGallery" is false while a download runs, so the spinner stays until TaskGallery
			// calls popola.
			if (pref.getBoolean("waitGallery", false))
				popola();
		}
		return rootView;
	}

	//In questo metodo gestisco lo spinner alla creazione di ogni singola cella
	public void display(ImageView img, String url, ProgressBar spinner){
		//Gestisco le immagini con Universal Image Loader
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .imageScaleType(ImageScaleType.EXACTLY)//resize la bitmap se è troppa grande e liscia l'immagine
                .resetViewBeforeLoading(true)
                //faccio visualizzare meno colori possibili per ridurre l'occupazione ram in mabiera sensibile!
                .bitmapConfig(Bitmap.Config.RGB_565)
                .cacheOnDisc(true)
                .cacheInMemory(true)
                .displayer(new SimpleBitmapDisplayer())
                .build();
                
	
        // imageLoader is set only in the ImageAdapter constructor, so this must not run before an
        // adapter exists.
        imageLoader.displayImage(url, img, options, new ImageDisplay(img,spinner));
	}

	/**
	 * Splits the cached string on single spaces, so stored URLs must not contain spaces.
	 */
	private void popola() {
		//prendo i rirmenti dall'url mini
		urlMini=pref.getString("urlsGalleryMini", "").split(" ");

		gridView = (GridView) rootView.findViewById(R.id.gridView);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The grid position is passed to GalleryFull as "id".
				Intent intent = new Intent(getActivity(), GalleryFull.class);
				intent.putExtra("id", position);
				startActivity(intent);
			}
		});
		//lanciamo il costruttore della classe image Adapter che gestirà tutte le immagini cachandole!
		imageAdapter = new ImageAdapter();
		//aggiunge ogni singola immagine alla gridView
		gridView.setAdapter(imageAdapter);
		if (spinner.getVisibility()==View.VISIBLE)
			spinner.setVisibility(View.GONE);
		gridView.setVisibility(View.VISIBLE);
		pref.edit().putBoolean("waitGallery", true).commit();
	}

	public class ImageAdapter extends BaseAdapter{
		//Costruttore per istaziaree Universal image loader passando per un singleton! vedi @ImageLoader
		public ImageAdapter(){
			imageLoader=ImageLoader.getInstance();
		}
		
        //mi ritorna il numero di immagini scaricate dal server
        @Override
		public int getCount() {
        	// An empty cached string splits into one empty entry, so the count is 1 even with no
        	// photos.
        	return urlMini.length;
		}

	
		//ritorno l'url di una specifica posizione d'immagine
		@Override
		public Object getItem(int position) {
        	return urlMini[position];
			
		}
		
		//mi ritorna l'id di un'immagine
		@Override
		public long getItemId(int position) {
			return position;
		}
		
		
		//mi costruisce le singole righe con i dati
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			//itero una specifica cella
			View view =  getActivity().getLayoutInflater().inflate(R.layout.row_grid, parent, false);
			ImageView cover = (ImageView) view.findViewById(R.id.img);
			ProgressBar pb =(ProgressBar) view.findViewById(R.id.spinner);
			// Keeps the lone empty entry from an empty cache from being passed to the loader.
			if (!urlMini[position].equals("")){
				Log.i("url", urlMini[position]);
				display(cover, urlMini[position], pb);
			}
			return view;
			
		}	
	}

	public class TaskGallery extends AsyncTask<Void, Void, Void>{
		InputStream is;
		JSONObject response;
		JSONObject jo;
		@Override
		protected void onPreExecute() {
			// Same wait flag scheme as the contacts page.
			pref.edit().putBoolean("waitGallery", false).commit();
		}
		@Override
		protected Void doInBackground(Void... params) {
			is =  WebServices.WebServicesRequest(rootView.getContext().getSharedPreferences("news", Context.MODE_PRIVATE).getString("urlgenerico", "")+"galleria.php");
			response = WebServices.getAll(is);
			return null;
		}
		@Override
		protected void onPostExecute(Void result) {
			SharedPreferences.Editor editor = pref.edit();
			try {
				//Gestisco le foto mini
				if (response!=null){
					// The URLs are joined with single spaces, e.g. ["a","b","c"] becomes "a b c",
					// the format popola splits.
					JSONArray aFotoMini = response.getJSONArray("FotoMini");
					int iMax = aFotoMini.length();
					// An empty array makes getString(0) throw. The catch then leaves preferences
					// unchanged and handles it as no response.
					String foto = aFotoMini.getString(0);
					for(int i = 1; i < iMax ;i++) {
						foto+=" "+aFotoMini.getString(i);
					}
					editor.putString("urlsGalleryMini", foto);
					//Gestisco le foto grandi
					JSONArray aFotoGrandi = response.getJSONArray("FotoGrandi");
					foto = aFotoGrandi.getString(0);
					for(int i = 1; i < iMax ;i++) {
						foto+=" "+aFotoGrandi.getString(i);
					}
					editor.putString("urlsGalleryGrandi", foto);
					editor.commit();
					//chiamo questo metodo per popolare la tavola
					popola();
				}
			} catch (JSONException e) {
				e.printStackTrace();
				response = null;
			}
			if (response == null){
				// Sets "aggiornaGallery" back to true so the next view creation retries the
				// download, and shows the gallery saved before, if any.
				pref.edit().putBoolean("aggiornaGallery", true).commit();
				if (pref.contains("urlsGalleryMini"))
					popola();
			}
		}
	}
}
