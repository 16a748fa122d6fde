/*
 * Shows a business's contact page and a contact form, keeping the contact details in the "mypref"
 * preferences. onCreateView binds the views and fills the header from stored values. It then
 * either starts TaskContatti, when "aggiornaContatti" is true and the network is up, or calls
 * popola if "waitContatti" is set. TaskContatti downloads the details as JSON, writes them into
 * the preferences and calls popola, which reads them back, fills the views, wires the click
 * handlers and sets "waitContatti" to true. The form's send button validates the fields and posts
 * them through Registra.form on a background task.
 */
package com.bridelin.spa001.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bridelin.spa001.R;
import com.bridelin.spa001.Utilities;
import com.bridelin.spa001.Web;
import com.bridelin.spa001.web.Registra;
import com.bridelin.spa001.web.WebServices;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class ContattiFragment extends Fragment {
	/**
	 * Holds the cached contact fields, the header keys ("logoImg", "sottotitolo", "logo") and the
	 * two flags "aggiornaContatti" and "waitContatti" that decide between downloading and
	 * populating.
	 */
	private SharedPreferences sharedPreferences;
	/**
	 * Kept from onCreateView so the background tasks and dialogs have a context without calling
	 * getActivity() later.
	 */
	private Activity activity;
	//layout
	private ImageView logoImg, telImg, pinImg, mailImg, webImg, fbImg, twImg;
	private TextView sottotitolo, logo, fb, twitter, privacyLink;
	private ProgressBar progressBar;
	private LinearLayout contenuto;
	private TextView ragione, indirizzo, telefono, orari, sito, mail;
	private CheckBox privacy;

	private EditText nomeContatto, numeroContatto, mailContatto, testoMessaggio;
	private Button invia;
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.activity_contatti_fragment, container, false);
		sharedPreferences =getActivity().getSharedPreferences("mypref", Context.MODE_PRIVATE);
		activity=getActivity();

		logoImg =(ImageView)rootView.findViewById(R.id.logoImg);
		sottotitolo = (TextView) rootView.findViewById(R.id.sottotitolo);
		logo = (TextView) rootView.findViewById(R.id.logo);
		fb = (TextView) rootView.findViewById(R.id.facebookPage);
		twitter = (TextView) rootView.findViewById(R.id.twitterPage);
		privacyLink = (TextView) rootView.findViewById(R.id.privacyLink);
		privacy = (CheckBox) rootView.findViewById(R.id.privacy);
		// Subsamples the logo and decodes it as RGB_565, which uses 2 bytes per pixel instead of
		// 4. The logo is cached on disk and in memory and fades in over 750 ms.
		DisplayImageOptions options = new DisplayImageOptions.Builder()
			.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
			.bitmapConfig(Bitmap.Config.RGB_565)
			.cacheOnDisc(true)
			.cacheInMemory(true)
			.displayer(new FadeInBitmapDisplayer(750))
			.build();
		ImageLoader.getInstance().displayImage(sharedPreferences.getString("logoImg", ""), logoImg, options);
		sottotitolo.setText(sharedPreferences.getString("sottotitolo", ""));
		logo.setText(sharedPreferences.getString("logo", ""));
		
		progressBar=(ProgressBar) rootView.findViewById(R.id.spinner);
		contenuto=(LinearLayout) rootView.findViewById(R.id.contenuto);

		//associo gli oggetti alle variabili
		indirizzo = (TextView) rootView.findViewById(R.id.indirizzo);
		telefono = (TextView) rootView.findViewById(R.id.numeroTelefono);
		orari = (TextView) rootView.findViewById(R.id.orari);
		sito = (TextView) rootView.findViewById(R.id.indirizzoSito);
		mail = (TextView) rootView.findViewById(R.id.indirizzoMail);

		telImg = (ImageView) rootView.findViewById(R.id.telefono);
		pinImg = (ImageView) rootView.findViewById(R.id.pin);
		mailImg = (ImageView) rootView.findViewById(R.id.mail);
		webImg = (ImageView) rootView.findViewById(R.id.sito);
		fbImg = (ImageView) rootView.findViewById(R.id.fb);
		twImg = (ImageView) rootView.findViewById(R.id.tw);
		invia =(Button)rootView.findViewById(R.id.invia);
		nomeContatto=(EditText)rootView.findViewById(R.id.nomeContatto);
		numeroContatto=(EditText)rootView.findViewById(R.id.numeroContatto);
		mailContatto=(EditText)rootView.findViewById(R.id.indirizzoMailContatti);
		testoMessaggio=(EditText)rootView.findViewById(R.id.testoMessaggio);
		// Lets the multi-line message field scroll inside a scrolling parent. On any touch the
		// parent is told not to intercept, and that is lifted again on ACTION_UP.
		testoMessaggio.setOnTouchListener(new View.OnTouchListener() {
		    @Override
		    public boolean onTouch(View v, MotionEvent event) {
		        if ( v.getId() ==R.id.testoMessaggio ) {
		            v.getParent().requestDisallowInterceptTouchEvent(true);
		            // ACTION_MASK strips the pointer-index bits, so multi-touch events still match
		            // ACTION_UP.
		            switch (event.getAction() & MotionEvent.ACTION_MASK) {
		            case MotionEvent.ACTION_UP:
		                v.getParent().requestDisallowInterceptTouchEvent(false);
		                break;
		            }
		        }
		        // Returning false leaves the EditText to handle the touch normally, so cursor
		        // placement and scrolling keep working.
		        return false;
		    }
		});

		//prendo i dati dal server
		if ((sharedPreferences.getBoolean("aggiornaContatti", true))
				&& Utilities.networkStatus(activity)) {
			// Cleared before the task starts so later views don't start a second download;
			// TaskContatti sets it back to true only when no complete data arrives.
			sharedPreferences.edit().putBoolean("aggiornaContatti", false).commit();
			// TaskContatti calls popola itself when it finishes, so this branch does not call it
			// here.
			new TaskContatti().execute();
		} else
			if (sharedPreferences.getBoolean("waitContatti", false)) //se ho smesso di aspettare popolo
				popola();

		return rootView;
	}

	//popolo il layout
	private void popola() {
		//compilo il layout
		if (!sharedPreferences.getString("indirizzo", "").equals("")){
			indirizzo.setText(sharedPreferences.getString("indirizzo", ""));
			indirizzo.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					// The link is read again at click time, so it uses whatever value is stored
					// then.
					if (!sharedPreferences.getString("linkMap", "").equals("")){
						goToUrl(sharedPreferences.getString("linkMap", ""));
					}
						
				}
			});
			pinImg.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					if (!sharedPreferences.getString("linkMap", "").equals("")){
						goToUrl(sharedPreferences.getString("linkMap", ""));
					}
						
				}
			});
		}
		else{
			indirizzo.setVisibility(View.GONE);
			pinImg.setVisibility(View.GONE);
		}
		
		// The phone row is hidden only when the stored value is exactly "+39". Any other value,
		// including an empty one, is shown.
		if (!sharedPreferences.getString("telefono", "").equals("+39")){
			telefono.setText(sharedPreferences.getString("telefono", ""));
			telImg.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The number is taken from the view's text. ACTION_DIAL only opens the dialer
					// with the number filled in and does not place the call.
					Uri number = Uri.parse("tel:"+telefono.getText());
					Intent dial = new Intent(Intent.ACTION_DIAL, number);
					startActivity(dial);
				}
			});
		}
		else {
			telefono.setVisibility(View.GONE);
			telImg.setVisibility(View.GONE);
		}
		if (!sharedPreferences.getString("mail", "").equals("")){
			mail.setText(sharedPreferences.getString("mail", ""));
			mailImg.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// ACTION_SENDTO with a "mailto:" URI limits the chooser to mail apps. If no
					// app can handle it, startActivity throws ActivityNotFoundException and a
					// toast is shown instead.
					Intent shareIntent = new Intent(Intent.ACTION_SENDTO,Uri.parse("mailto:"+mail.getText()));
					try {
						startActivity(Intent.createChooser(shareIntent, "Send mail..."));                        
						Log.i("Finished sending email...", "");
					} catch (ActivityNotFoundException ex) {
						Toast.makeText(getActivity(), 
								"There is no email client installed.", 
								Toast.LENGTH_SHORT).show();
					}
				}
			});
		}
		else{
			mail.setVisibility(View.GONE);
			mailImg.setVisibility(View.GONE);
		}
		
		if (!sharedPreferences.getString("sito", "").equals("")){
			sito.setText(sharedPreferences.getString("sito", ""));
			sito.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					goToUrl(sharedPreferences.getString("sito", ""));
				}
			});
			webImg.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					goToUrl(sharedPreferences.getString("sito", ""));
				}
			});
		}
		else{
			sito.setVisibility(View.GONE);
			webImg.setVisibility(View.GONE);
		}
		if (!sharedPreferences.getString("facebook", "").equals("")){
			fb.setText(sharedPreferences.getString("facebook", ""));
			fb.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					goToUrl(sharedPreferences.getString("facebook", ""));
				}
			});
			fbImg.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					goToUrl(sharedPreferences.getString("facebook", ""));
				}
			});
		}
		else {
			fb.setVisibility(View.GONE);
			fbImg.setVisibility(View.GONE);
		}
		if (!sharedPreferences.getString("twitter", "").equals("")){
			twitter.setText(sharedPreferences.getString("twitter", ""));
			twitter.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					goToUrl(sharedPreferences.getString("twitter", ""));
				}
			});
			twImg.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					goToUrl(sharedPreferences.getString("twitter", ""));
				}
			});
		}
		else {
			twitter.setVisibility(View.GONE);
			twImg.setVisibility(View.GONE);
		}
		// The opening hours are put into HTML after a bold heading, so any markup in the server
		// value is rendered rather than shown as text.
		orari.setText(Html.fromHtml("<b>Orari di Apertura</b><br>"+sharedPreferences.getString("orari", "")));
		privacy.setText(sharedPreferences.getString("privacy", ""));
		privacyLink.setText(Html.fromHtml("<u>"+sharedPreferences.getString("privacyLink", "")+"</u>"));
		privacyLink.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// The link is checked at click time because this listener is attached even when
				// the stored value is empty.
				if (!sharedPreferences.getString("privacyLink", "").equals(""))
					goToUrl(sharedPreferences.getString("privacyLink", ""));
			}
		});
		//esecuzione clickListener bottone
		invia.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Log.i("form", nomeContatto.getText()+"aa"+numeroContatto.getText()+mailContatto.getText()+testoMessaggio.getText());
				// All four form fields must be non-empty, otherwise the "fields not filled" dialog
				// is shown. Only then is the privacy checkbox checked, and only when it is ticked
				// is the send started.
				if ((!nomeContatto.getText().toString().equals("")) && (!numeroContatto.getText().toString().equals("")) &&
						(!mailContatto.getText().toString().equals(""))&& (!testoMessaggio.getText().toString().equals(""))) {
					if(!privacy.isChecked()){
						//Creo un avviso
						AlertDialog.Builder builder = new AlertDialog.Builder(activity);
						builder.setTitle("Avviso");
						builder.setMessage("Attenzione!\nAccettare i termini di privacy.");
						builder.setCancelable(false);
						builder.setPositiveButton("Chiudi", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();
							}
						});
						builder.show();
					}
					else{
						// The network check and the send run off the UI thread. "network" is read
						// in onPostExecute, which runs after doInBackground; a failed send counts
						// as no network.
						new AsyncTask<Object, Object, Object> (){	
							// Written in doInBackground and read in onPostExecute on the UI
							// thread.
							private boolean network;

							@Override
							protected Object doInBackground(Object... arg0) {
								if (Utilities.networkStatus(activity)){
									// The boolean returned by Registra.form decides between the
									// success dialog and the connection toast.
									network = Registra.form(nomeContatto.getText().toString(),numeroContatto.getText().toString(),
											mailContatto.getText().toString(),testoMessaggio.getText().toString(),activity);
									
								}else{
									network = false;
								}
								return null;
							}
							@Override
							protected void onPostExecute(Object result) {
								if (!network){
									Toast.makeText(activity, "Controllare la connessione!", Toast.LENGTH_SHORT).show();
								} 
								else {
									AlertDialog.Builder builder = new AlertDialog.Builder(activity);
									builder.setTitle("Inviato");
									builder.setMessage("Form inviato correttamente, l'azienda la contatterà al più presto.");
									builder.setCancelable(false);
									builder.setPositiveButton("Chiudi", new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int id) {
											dialog.dismiss();
										}
									});
									builder.show();
								}
							}
						}.execute();
					}	
				} else{
					AlertDialog.Builder builder = new AlertDialog.Builder(activity);
					builder.setTitle("Avviso");
					builder.setMessage("Attenzione!\nCampi non compilati correttamente.");
					builder.setCancelable(false);
					builder.setPositiveButton("Chiudi", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
						}
					});
					builder.show();	
				}
			}		
		});
		
		// Shows the content and hides the spinner. Storing "waitContatti" as true lets later calls
		// to onCreateView populate directly from the stored values.
		contenuto.setVisibility(View.VISIBLE);
		if (progressBar.getVisibility()==View.VISIBLE)
			progressBar.setVisibility(View.GONE);
		//metto il flag a true in modo che venga eseguita la popola
		sharedPreferences.edit().putBoolean("waitContatti", true).commit();
	}

	//apre l'url nella Web activity, aggiungendo "http://" se il primo carattere non è 'h'
	private void goToUrl (String url) {
		Intent intent = new Intent(getActivity().getApplicationContext(), Web.class);
		if (url.charAt(0)=='h')
			intent.putExtra("url", url);
		else
			intent.putExtra("url", "http://"+url);
		startActivity(intent);
	}

	//la classe che esegue le operazioni di richiesta, presa dati e salvataggio nelle preferences dei dati richiesti al server
	public class TaskContatti extends AsyncTask<Void, Void, Void> {
		private JSONObject jo;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Clearing the flag makes any onCreateView during the download skip popola and wait
			// for this task to finish.
			sharedPreferences.edit().putBoolean("waitContatti", false).commit();
		}

		@Override
		protected Void doInBackground(Void... params) {
			Log.i("home", "taskcontatti");
			// The base address comes from "urlgenerico" in the "news" preferences, with
			// "contatti.php" appended. WebServices.getAll turns the stream into a JSONObject, and
			// onPostExecute handles a null result.
			InputStream is=WebServices.WebServicesRequest(activity.getSharedPreferences("news", Context.MODE_PRIVATE).getString("urlgenerico", "")+"contatti.php");
			jo=WebServices.getAll(is);
			return null;
		}

		//coloco i dati nele sharedpreferences
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			SharedPreferences.Editor editor = sharedPreferences.edit();
			// A null response, or one that lacks a field, sets "aggiornaContatti" back to true, so
			// the next view creation tries the download again, and shows the contacts saved
			// before, if any.
			if (jo!=null){
				try {
					editor.putString("ragioneSociale", jo.getString("RagioneSociale"));
					// Builds the address from its parts. For example "Via Roma 1", "Milano" and
					// "20100" give "Via Roma 1,Milano,20100". If "Indirizzo" is empty the whole
					// address stays empty, and popola hides that row.
					String indirizzo = "";
					if (!jo.getString("Indirizzo").equals("")){
						indirizzo=jo.getString("Indirizzo");
						if (!jo.getString("Citta").equals("")){
							indirizzo+=","+jo.getString("Citta");
						}
						if (!jo.getString("Cap").equals("")){
							indirizzo+=","+jo.getString("Cap");
						}

					}
					editor.putString("indirizzo", indirizzo);
					// "Linkmap" is stored under both "map" and "linkMap". popola reads only
					// "linkMap".
					editor.putString("map", jo.getString("Linkmap"));
					editor.putString("mail", jo.getString("Mail"));
					editor.putString("linkMap", jo.getString("Linkmap"));
					editor.putString("telefono", jo.getString("Telefono"));
					editor.putString("orari", jo.getString("Orari"));
					editor.putString("sito", jo.getString("Sito"));
					editor.putString("facebook", jo.getString("Facebook"));
					editor.putString("twitter", jo.getString("Twitter"));
					editor.putString("privacy", jo.getString("Privacy"));
					editor.putString("privacyLink", jo.getString("PrivacyLink"));
					// Committed before popola so it reads the new values. A JSONException before
					// this line leaves every stored value unchanged.
					editor.commit();

					Log.i("home", jo.toString());
					popola();
				} catch (JSONException e) {
					e.printStackTrace();
					// Sending the error into the null branch makes a malformed response behave
					// like no response.
					jo = null;
				}
			}
			if (jo == null){
				sharedPreferences.edit().putBoolean("aggiornaContatti", true).commit();
				// "privacyLink" is the last key written in the same commit, so its presence shows
				// that a complete earlier download was saved and can be displayed.
				if (sharedPreferences.contains("privacyLink"))
					popola();
			}
		}
	}
}
