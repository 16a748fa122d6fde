/*
 * Shows one news item chosen by the "id" extra. The item's JSON text is looked up in the "mypref"
 * preferences under "news" plus the id. When no entry is stored, TaskNews downloads it from the
 * base address Splash stores under "urlgenerico" and caches it. popola is the only rendering path
 * for both cached and fresh text: it fills the image, title and HTML body, wires the attachment
 * and share buttons, and reveals the content block. It relies on onCreate having looked up every
 * view first, and a parse failure removes the cached entry.
 */
package com.bridelin.spa001;

import android.app.ActionBar;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bridelin.spa001.web.WebServices;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class NewsId extends Activity {

	private ImageView imageView;
	private ProgressBar spinner;

	private ImageLoader imageLoader;
	private LinearLayout mail, sms, cont;
	private TextView titolo, contenuto;

	private ActionBar actionBar;
	private String id, tipo;
	private TextView categoria;

	private SharedPreferences sharedPreferences;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Uses the same layout as VetrinaId, so both screens share these view ids.
		setContentView(R.layout.activity_vetrina_id);

		tipo = getIntent().getStringExtra("tipo");
		imageView = (ImageView) findViewById(R.id.imm);
		titolo = (TextView) findViewById(R.id.categoria);
		contenuto = (TextView) findViewById(R.id.contenuto);
		spinner = (ProgressBar) findViewById(R.id.spinner);

		// The attachment rows are fields declared further down; popola hides each row or gives it
		// a click handler, depending on whether its JSON value is empty.
		link = (LinearLayout) findViewById(R.id.allegatoLink);
		img = (LinearLayout) findViewById(R.id.allegatoImg);
		video = (LinearLayout) findViewById(R.id.allegatoVideo);

		mail = (LinearLayout) findViewById(R.id.cond_mail);
		sms = (LinearLayout) findViewById(R.id.cond_sms);
		cont = (LinearLayout) findViewById(R.id.cont);

		imageLoader = ImageLoader.getInstance();
		// The id is appended to both the cache key and the request URL; a missing extra becomes
		// the text "null" in both, by string concatenation.
		id = getIntent().getStringExtra("id");

		actionBar = getActionBar();
		actionBar.setDisplayShowCustomEnabled(true);

		// The stock home view may not be found, which is why the lookup is null-checked before
		// hiding it.
		View homeIcon = findViewById(android.R.id.home);
		if (homeIcon != null)
			homeIcon.setVisibility(View.GONE);
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayHomeAsUpEnabled(true);

		actionBar.setCustomView(R.layout.actionbar_style);
		categoria = (TextView) findViewById(R.id.tab);

		// Splash wipes this same preference file when the server reports newer content, and that
		// is what invalidates the items cached here.
		sharedPreferences = getSharedPreferences("mypref", MODE_PRIVATE);

		// use the cached item if present, otherwise download it
		String temp = sharedPreferences.getString("news" + id, "");
		// getString is given "" as its default, so an equal result means no cached text exists for
		// this id.
		if (temp.equals("")) {
			new TaskNews().execute();
		} else {
			popola(temp);

		}

	}

	private void popola(String temp) {
		try {
			Log.i("vetrina", "http://news.example/json/news.php?id=" + id);
			// A missing key or non-JSON text throws JSONException and jumps to the catch below,
			// leaving the views filled so far as they are.
			final JSONObject jo = new JSONObject(temp);

			// The image loads asynchronously through the shared ImageLoader while the text fields
			// are filled; no spinner is handed to it.
			display(imageView, (String) jo.get("immagine"), null);

			titolo.setText((String) jo.get("Titolo"));
			// Contenuto holds HTML, so it is converted to styled text instead of shown raw.
			contenuto.setText(Html.fromHtml((String) jo.get("Contenuto")));
			spinner.setVisibility(View.GONE);

			// getString throws when the key is absent, so each attachment key must be present even
			// when unused; an empty value hides its row.
			if (jo.getString("LinkAllegato").equals("")) {
				link.setVisibility(View.GONE);

			} else {
				// The URL is read from the captured final jo at click time and opened in the
				// in-app Web activity through goToUrl.
				link.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						try {
							goToUrl(jo.getString("LinkAllegato"));
						} catch (JSONException e) {
							e.printStackTrace();
						}

					}
				});

			}

			if (jo.getString("VideoAllegato").equals("")) {
				video.setVisibility(View.GONE);
			} else {
				video.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						try {
							goToUrl(jo.getString("VideoAllegato"));
						} catch (JSONException e) {
							e.printStackTrace();
						}

					}

				});

			}
			if (jo.getString("ImmagineAllegato").equals("")) {
				img.setVisibility(View.GONE);
			} else {
				img.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						try {
							goToUrl(jo.getString("ImmagineAllegato"));
						} catch (JSONException e) {
							e.printStackTrace();
						}

					}
				});

			}

			mail.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent shareIntent = new Intent(Intent.ACTION_SENDTO,
							Uri.parse("mailto:"));
					// The subject is the upper-cased title, a dash, then the "logo" preference,
					// which is empty when nothing is stored under it.
					shareIntent.putExtra(Intent.EXTRA_SUBJECT,
							titolo.getText().toString().toUpperCase() + "-"
									+ sharedPreferences.getString("logo", ""));
					// The store links come from the preferences Splash writes after a newer server
					// timestamp; when absent they are empty.
					shareIntent.putExtra(
							Intent.EXTRA_TEXT,
							"Ciao! \n" + "Questo è interessante per te!  \n\n"
									+ titolo.getText().toString().toUpperCase()
									+ "\n" + contenuto.getText().toString()
									+ "\n\n\n\n"
									+ "Scarica l'app per maggiori informazioni:"
									+ "\nApp Store:"
									+ sharedPreferences.getString("appstore",
											"") + "\n" + "Play Store :"
									+ sharedPreferences.getString("playstore",
											""));
					// ACTION_SENDTO with a bare mailto URI targets mail apps; if no activity can
					// be started, a toast is shown instead of crashing.
					try {
						startActivity(Intent.createChooser(shareIntent,
								"Send mail..."));
						Log.i("Finished sending email...", "");
					} catch (ActivityNotFoundException ex) {
						Toast.makeText(NewsId.this,
								"There is no email client installed.",
								Toast.LENGTH_SHORT).show();
					}

				}
			});
			sms.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent it = new Intent(Intent.ACTION_SEND);
					// The title is cut to at most 100 characters: a 150-character title keeps its
					// first 100, a 30-character one is kept whole.
					it.putExtra(
							Intent.EXTRA_TEXT,
							"News!\n"
									+ titolo.getText()
											.toString()
											.toUpperCase()
											.substring(
													0,
													Math.min(titolo.getText()
															.length(), 100))
									+ "\nNew App:"
									+ sharedPreferences.getString("playstore",
											""));
					it.setType("text/plain");
					startActivity(Intent.createChooser(it, "Share with"));

				}
			});

			// Revealed only after every listener is set, so on a successful parse the buttons
			// never appear without handlers.
			cont.setVisibility(View.VISIBLE);

		} catch (JSONException e) {
			e.printStackTrace();
			// a broken item is not kept, so the next visit downloads it again
			spinner.setVisibility(View.GONE);
			// commit writes synchronously, so the entry is gone from storage before the user can
			// leave and return.
			sharedPreferences.edit().remove("news" + id).commit();
		}
	}

	private LinearLayout link, img, video;

	/**
	 * Fetches the item off the UI thread; only onPreExecute and onPostExecute, which run on the UI
	 * thread, touch views.
	 */
	public class TaskNews extends AsyncTask<Void, Void, Void> {

		String elemento;
		JSONObject jo;

		@Override
		protected void onPreExecute() {
			spinner.setVisibility(View.VISIBLE);
		}

		@Override
		protected Void doInBackground(Void... params) {

			// The base address is read from the "news" preferences that Splash rewrites on each
			// launch; if it is empty, only the relative path remains.
			String url = getSharedPreferences("news", MODE_PRIVATE).getString("urlgenerico", "")
					+ "news.php?id=" + id;

			InputStream webstream = WebServices.WebServicesRequest(url);

			// With a null stream elemento stays null, so nothing is cached or shown and the
			// spinner stays visible.
			if (webstream != null) {
				elemento = WebServices.getAllString(webstream);
			}

			return null;
		}

		@Override
		protected void onPostExecute(final Void unused) {

			// The raw text is cached before parsing; if it is not valid JSON, popola's catch
			// deletes it again, so a bad response is not reused.
			if (elemento != null) {

				SharedPreferences.Editor editor = sharedPreferences.edit();
				editor.putString("news" + id, elemento);
				editor.commit();
				popola(elemento);
			}

		}
	}

	/**
	 * The Web activity receives the target address as the "url" extra.
	 */
	private void goToUrl(String url) {
		Intent in = new Intent(getApplicationContext(), Web.class);
		in.putExtra("url", url);
		this.startActivity(in);
	}

	/**
	 * Power-of-two downsampling and RGB_565 lower memory per bitmap, memory and disc caching let a
	 * reopened item reuse its image, and a fade of 0 shows it at once.
	 */
	public void display(ImageView img, String immagine,
			final ProgressBar spinner) {
		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
				.bitmapConfig(Bitmap.Config.RGB_565).cacheOnDisc(true)
				.cacheInMemory(true).displayer(new FadeInBitmapDisplayer(0))
				.build();

		// Every listener callback is empty, so nothing on this screen reacts to load progress or
		// failure.
		imageLoader.displayImage(immagine, img, options,

		new ImageLoadingListener() {

			@Override
			public void onLoadingStarted(String imageUri, View view) {

			}

			@Override
			public void onLoadingFailed(String imageUri, View view,
					FailReason failReason) {
			}

			@Override
			public void onLoadingComplete(String imageUri, View view,
					Bitmap loadedImage) {

			}

			@Override
			public void onLoadingCancelled(String imageUri, View view) {

			}
		});

	}

}
