/*
 * Ties one ProgressBar and one ImageView to an image request through the loader's callbacks. The
 * spinner is shown when loading starts and hidden when it fails or completes, and a GONE image is
 * made visible once its bitmap arrives. Each change is made only from a specific current state, so
 * an INVISIBLE spinner or image is left untouched.
 */
package com.bridelin.spa001;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;

public class ImageDisplay implements  ImageLoadingListener {

	private ImageView img;
	private ProgressBar spinner;
	public ImageDisplay(ImageView img, ProgressBar spinner)
	{
		super();
		this.img=img;
		this.spinner=spinner;
	}
	@Override
	public void onLoadingStarted(String imageUri, View view) {
		if(spinner.getVisibility()==View.GONE)
		spinner.setVisibility(View.VISIBLE);

	}

	@Override
	public void onLoadingFailed(String imageUri, View view,
			FailReason failReason) {
		if(spinner.getVisibility()==View.VISIBLE)
		spinner.setVisibility(View.GONE);

	} 

	@Override
	public void onLoadingComplete(String imageUri, View view,
			Bitmap loadedImage) {
		if(spinner.getVisibility()==View.VISIBLE)
		spinner.setVisibility(View.GONE);

		if(img.getVisibility()==View.GONE)
		{
			img.setVisibility(View.VISIBLE);
		}

	}
	/**
	 * Cancellation leaves both views as they are.
	 */
	@Override
	public void onLoadingCancelled(String imageUri, View view) {

	}

}
