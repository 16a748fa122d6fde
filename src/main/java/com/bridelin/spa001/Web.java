package com.bridelin.spa001;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

/**
 * Shows the page named by the "url" intent extra in a WebView, with a progress bar and back
 * navigation through the page history.
 */
public class Web extends Activity {

	
	private WebView webview;
	private String url;
	private ProgressBar progressBar;
	private ActionBar actionBar;
	
	//rendo visibile la progressbar e setto la webview
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		//actionbar e progressbar nella titlebar
		getWindow().requestFeature(Window.FEATURE_PROGRESS);
		// The progress feature above has to be requested before this call, because requesting a
		// window feature once content is set throws.
		setContentView(R.layout.activity_web);
		
		
		actionBar = getActionBar();
        actionBar.setDisplayShowCustomEnabled(true);
		 // nascondo l'icona home
        View homeIcon = findViewById(android.R.id.home);
        if (homeIcon != null)
            homeIcon.setVisibility(View.GONE);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setCustomView(R.layout.actionbar_style);
		
		
        //prendo url da aprire da intent
		url = getIntent().getStringExtra("url");
		
		// The intent must carry a non-null "url" extra, since it is dereferenced below.
		Log.i("url", url);
		
		//i pdf vengono aperti tramite il visualizzatore di google docs
		if(url.subSequence(url.length()-3, url.length()).equals("pdf")){
			url = "http://docs.google.com/gview?embedded=true&url=" + Uri.encode(url);
		}
		
		Log.i("url", url);
		
		
		webview = (WebView) findViewById(R.id.webView);
		
		//abilito zoom, javascript e dom storage
		webview.getSettings().setSupportZoom(true);
		webview.getSettings().setBuiltInZoomControls(true);
		webview.getSettings().setJavaScriptEnabled(true);
		webview.getSettings().setDomStorageEnabled(true);
		
		//setto progress bar
		progressBar = (ProgressBar) findViewById(R.id.spinnerWeb);
		
		//serve per la progressbar
		webview.setWebChromeClient(new WebChromeClient(){

			@Override
			public void onProgressChanged(WebView view, int progress){
				// Progress arrives in the range 0 to 100.
				progressBar.setProgress(progress);
			}
			
		});
		
		final Activity activity = this;
		
		//gestisco interazioni con i link e lo stato di caricamento della pagina
		webview.setWebViewClient(new WebViewClient() {
			
			@Override public void onPageStarted(WebView view,
		            java.lang.String url,
		            android.graphics.Bitmap favicon){
				//se la pagina ha iniziato a caricare mostro la progressbar
				super.onPageStarted(view, url, favicon);
				progressBar.setVisibility(View.VISIBLE);
				
			}
			
			@Override public void onPageFinished(WebView view, java.lang.String url){
				//se la pagina ha finito di caricare la nascondo
				super.onPageFinished(view, url);
				progressBar.setVisibility(View.GONE);
				
			}
			
		    @SuppressWarnings("deprecation")
		    @Override public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		        Toast.makeText(activity, "Oh no! " + description, Toast.LENGTH_SHORT).show();
		    }
			
			@Override 
		    public boolean shouldOverrideUrlLoading(WebView view, String url){
		           // Returning false makes the WebView load every link itself instead of handing
		           // it to another app.
		           return false;
		       }
		});

		webview.loadUrl(url);
		
	}

	
	//menu actionbar
	
	 @Override
     public boolean onMenuItemSelected(int featureId, MenuItem item) {
            switch (item.getItemId()) {
            case android.R.id.home:
                    // Every item, home or not, is reported as handled because true is always
                    // returned.
                    finish();
                    break;
            }
            return true;
     }

	
	//se back = back alla pagina web precedente
	
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Check if the key event was the Back button and if there's history
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webview.canGoBack()) {
        	
        	  // Back steps through the WebView history and only closes the activity once there is
        	  // none left.
        	  webview.goBack();
        	  return true;
        }
        
        // If it wasn't the Back key or there's no web page history, bubble up to the default
        // system behavior (probably exit the activity)
        return super.onKeyDown(keyCode, event);
    }

}
