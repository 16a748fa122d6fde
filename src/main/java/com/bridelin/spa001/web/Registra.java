/*
 * Sends form-encoded POST requests to scripts under the base URL stored as "urlgenerico" in the
 * "news" preferences: one registers a push token and one submits a contact form. Each call creates
 * its own DefaultHttpClient, blocks the calling thread until the server answers, and then shuts
 * down that client's connection manager.
 */
package com.bridelin.spa001.web;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class Registra {
	/**
	 * Sends the push token with "telefono" fixed to "android"; the response is not read, the
	 * connection is closed and any failure is only logged.
	 */
	public static void reg(String id,Context context){
		Log.i("home", "web");
	    try{
	        HttpClient httpclient = new DefaultHttpClient();
	        HttpPost httppost = new HttpPost(context.getSharedPreferences("news", Context.MODE_PRIVATE).getString("urlgenerico", "")+ "scrivitoken.php");
	        // The capacity of 1 is only an initial size; the list grows to hold both pairs.
	        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
	        nameValuePairs.add(new BasicNameValuePair("token",id));
	        nameValuePairs.add(new BasicNameValuePair("telefono","android"));
	        httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
	        httpclient.execute(httppost);
	        // If execute throws, this shutdown is skipped and the catch only logs the error
	        // together with the target URL.
	        httpclient.getConnectionManager().shutdown();
	    }
	    catch(Exception e){
	        Log.e("registra token", "Error in http connection "+e.toString()+" "+context.getSharedPreferences("news", Context.MODE_PRIVATE).getString("urlgenerico", "")+ "scrivitoken.php");
	    }
	}
	/**
	 * Posts the contact form fields; true only when the server answered 200 OK, false on any failure.
	 */
	public static boolean form(String nome,String numero, String mail, String messaggio,Context context){
		Log.i("home", "web");
	    try{
	        HttpClient httpclient = new DefaultHttpClient();
	        HttpPost httppost = new HttpPost(context.getSharedPreferences("news", Context.MODE_PRIVATE).getString("urlgenerico", "")+ "inviaform.php");
	        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
	        nameValuePairs.add(new BasicNameValuePair("nome",nome));
	        nameValuePairs.add(new BasicNameValuePair("telefono",numero));
	        nameValuePairs.add(new BasicNameValuePair("email",mail));
	        nameValuePairs.add(new BasicNameValuePair("messaggio",messaggio));
	        httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
	        HttpResponse response = httpclient.execute(httppost);
	        Log.i("form response", response.toString());
	        httpclient.getConnectionManager().shutdown();
	        // The status comes from the response already received before shutdown; any other code,
	        // such as 404 or 500, yields false.
	        return response.getStatusLine().getStatusCode() == HttpStatus.SC_OK;
	    }
	    catch(Exception e){
	        Log.e("log_tag", "Error in http connection "+e.toString());
	        // Encoding errors from the entity and network errors from execute both end here.
	        return false;
	    }
	}
}
