/*
 * Shows a swipeable, full-screen gallery of large images whose URLs are stored as one
 * space-separated string in the "mypref" preferences, and opens it on the position passed in the
 * intent. onCreate builds a custom action bar, splits the stored string into urlGrandi and
 * attaches an ImageAdapter. The adapter's constructor stores the shared ImageLoader in the
 * activity's imageLoader field, which display() then uses, so images can only load once an adapter
 * exists. getView inflates each item and hands its image and spinner to display(), whose loader
 * callbacks show and hide the spinner.
 */
package com.bridelin.spa001;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

public class GalleryFull extends Activity {

	private ActionBar actionBar;
	private SharedPreferences pref;
	private Display display;
	private Gallery gallery;
	/**
	 * Set only in the ImageAdapter constructor, not in onCreate; display() calls it, so it is null
	 * until an adapter has been built.
	 */
	private ImageLoader imageLoader;
	/**
	 * One large-image URL per gallery position. getCount returns its length, and getView reads it
	 * by position.
	 */
	private String urlGrandi[];
	private Context context;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gallery_full);

		// Defaults to 0 when the caller sends no "id"; the value is used as an index into
		// urlGrandi.
		final int id=getIntent().getIntExtra("id",0);
		context=this;

		//	action bar personalizzata
		actionBar =getActionBar();
		actionBar.setDisplayShowCustomEnabled(true);
		// findViewById can return null here, so the icon is hidden only when it is found.
		View homeIcon = findViewById(android.R.id.home);
		if (homeIcon != null)
			homeIcon.setVisibility(View.GONE);
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setCustomView(R.layout.actionbar_style);

		TextView titolo=(TextView) findViewById(R.id.tab);
		titolo.setText("Gallery");
		titolo.setTextColor(Color.WHITE);
		// The stored string is split on spaces. An absent or empty value splits into one empty
		// string, so the gallery then has a single item and getView loads nothing for it.
		pref=getSharedPreferences("mypref", MODE_PRIVATE);

		//	recupero variabili da preference
		urlGrandi=pref.getString("urlsGalleryGrandi", "").split(" ");
		display=getWindowManager().getDefaultDisplay();

		gallery = (Gallery) findViewById(R.id.gallery);
		gallery.setAdapter(new ImageAdapter(this));
		// Must follow setAdapter so that the gallery has items to select.
		gallery.setSelection(id);
	}

	/**
	 * Loads one URL into img through the shared loader. Bitmaps are sampled by an integer factor,
	 * decoded as RGB_565 and cached on disc and in memory, with a 0 ms fade. The urlGrandi
	 * parameter shadows the field and holds a single URL.
	 */
	public void display(ImageView img,String urlGrandi,final ProgressBar spinner)
	{ 
		DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
		.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
		.bitmapConfig(Bitmap.Config.RGB_565)
		.cacheOnDisc(true)
		.cacheInMemory(true)
		.displayer(new FadeInBitmapDisplayer(0))
		.build();

		imageLoader.displayImage(urlGrandi, img,defaultOptions, new ImageLoadingListener() {

			@Override
			public void onLoadingStarted(String imageUri, View view) {
				spinner.setVisibility(View.VISIBLE);

			}

			@Override
			public void onLoadingFailed(String imageUri, View view,
					FailReason failReason) {
				spinner.setVisibility(View.GONE);
			}

			@Override
			public void onLoadingComplete(String imageUri, View view,
					Bitmap loadedImage) {
				spinner.setVisibility(View.GONE);
			}

			// On cancellation the spinner keeps whatever visibility it had.
			@Override
			public void onLoadingCancelled(String imageUri, View view) {

			}

		});

	}
	
	

	/**
	 * Item and id are both just the position. The constructor reads the theme's gallery item
	 * background and also assigns the outer activity's imageLoader.
	 */
	public class ImageAdapter extends BaseAdapter {
		private Context mContext;
		int mGalleryItemBackground;
		private DisplayImageOptions defaultOptions;
		public ImageAdapter(Context c) {
			mContext = c;
			// A missing attribute resolves to resource id 0. The TypedArray is recycled right
			// after reading, as the platform requires.
			TypedArray a = mContext.obtainStyledAttributes(R.styleable.Gallery);
			mGalleryItemBackground = a.getResourceId(R.styleable.Gallery_android_galleryItemBackground, 0);
			a.recycle();
			// This is a side effect on the activity: display() relies on this assignment.
			imageLoader=ImageLoader.getInstance();
			
			defaultOptions = new DisplayImageOptions.Builder()
					.showImageOnLoading(R.drawable.loading)
					.resetViewBeforeLoading(true)
					.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
					.bitmapConfig(Bitmap.Config.RGB_565)
					.cacheOnDisc(true)
					.displayer(new FadeInBitmapDisplayer(300))
					.build();

		}

		public int getCount() {
			return urlGrandi.length;
		}

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View lay;
			// Images are requested only when a new view is inflated, and only for a non-empty URL.
			// A recycled view is returned as it is.
			if (convertView == null) { 
				// Passing parent supplies layout params, but with attachToRoot false the Gallery
				// adds the view itself.
				lay=getLayoutInflater().inflate(R.layout.full, parent, false);
				ImageView img= (ImageView) lay.findViewById(R.id.img);
				ProgressBar spinner=(ProgressBar) lay.findViewById(R.id.spinner);

				//	immagini grandi in background
				if(!urlGrandi[position].equals(""))
				{

					Log.i("url", urlGrandi[position]);
					display(img,urlGrandi[position], spinner) ;
				}


			} else { // riuso la vista precedente
				lay = convertView;
			}

			return lay;
		}


	}






}
