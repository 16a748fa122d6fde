/*
 * Binds a list of ItemVetrina entries to rows inflated from item_vetrina, filling in the title,
 * the HTML description, a preview image loaded through the ImageLoader singleton and a "speciale"
 * marker shown only when the item's flag is "1". Tapping a row adds the item's id to the "letti"
 * string set in the "news" preferences, gives the row the shape2 background and starts NewsId with
 * the row's title and the item id as extras. The list given to the constructor is stored as
 * passed, and count and items are read straight from it; there is one view type, and positions
 * serve as ids.
 */
package com.bridelin.spa001.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bridelin.spa001.ItemVetrina;
import com.bridelin.spa001.NewsId;
import com.bridelin.spa001.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class NewsListAdapter implements ListAdapter {
    
	private ArrayList<ItemVetrina> itemVetrinas;
    private Context context;
    /**
     * Private preferences file "news", which holds the "letti" set of the ids of opened items.
     */
    private SharedPreferences preferencesNews;

	public NewsListAdapter(Context context, ArrayList<ItemVetrina> itemVetrinas) {
        super();
        this.context = context;
        this.itemVetrinas = itemVetrinas;
		preferencesNews = this.context.getSharedPreferences("news", Context.MODE_PRIVATE);
    }
	
    @Override
    public int getCount() {
    	return itemVetrinas.size();
    }

    @Override
    public Object getItem(int position) {
    	return itemVetrinas.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an id belongs to a slot and not to an item, which
        // matches hasStableIds returning false.
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        
    	
    	final ItemVetrina item = (ItemVetrina) getItem(position);

        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // A new row is inflated only when none is recycled; a recycled row keeps its old
            // content until the setters below overwrite it.
            convertView = inflater.inflate(R.layout.item_vetrina, null);
        }
        
        // The listener is set again on every bind so that it captures this position's item rather
        // than the item a recycled row showed before.
        convertView.setOnClickListener(
        		
        		// apro l'articolo
        		new View.OnClickListener()
					{
							@Override
							public void onClick(final View v)
							{
								final Intent intent = new Intent(v.getContext(), NewsId.class);
								
						        Set<String> letti = new HashSet<String>();
						        // The set returned by getStringSet must not be modified, so it is
						        // copied into a new HashSet first; the empty set is only the
						        // default used when "letti" is absent.
						        letti = new HashSet<String>(preferencesNews.getStringSet("letti", letti));
						        // Ids are kept in a set, so opening the same item twice leaves a
						        // single entry.
						        letti.add(item.getId());
						        preferencesNews.edit().putStringSet("letti", letti).commit();
						        
						        Log.i("letti", letti.toString());
								
								v.setBackgroundResource(R.drawable.shape2);
								
						        // The title is read back from the row's TextView, which holds the
						        // getTitolo text set during binding.
						        intent.putExtra("titolo", ((TextView) v.findViewById(R.id.title)).getText());
						        intent.putExtra("id", item.getId());
						        Log.i("newsid", item.getTitolo());
						        
					            
								v.getContext().startActivity(intent);
							}
						});

        
            convertView.setBackgroundResource(R.drawable.shape2);
            
            
        	
            
        
        ((TextView) convertView.findViewById(R.id.title)).setText(item.getTitolo());
        ((TextView) convertView.findViewById(R.id.description)).setText(Html.fromHtml(item.getDescr()));
        
        ImageView imagePreview = (ImageView) convertView.findViewById(R.id.immagine_vetrina);
        final ProgressBar spinner = (ProgressBar) convertView.findViewById(R.id.bar);
	     
     
        
        display(imagePreview, item.getUrl(), spinner);
        
        // Both branches set the visibility, because a recycled row may carry the other state; only
        // the exact string "1" shows the marker.
        if(item.getSpeciale().equals("1")){
        	//in questo caso c'è da visualizzare il bordo arancione
        	convertView.findViewById(R.id.speciale).setVisibility(View.VISIBLE);	
        } else{
        	//niente bordo
        	convertView.findViewById(R.id.speciale).setVisibility(View.GONE);}
        
        
        return convertView;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isEmpty() {
        return false;
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
    }

    @Override
    public boolean areAllItemsEnabled() {
        return true;
    }

    @Override
    public boolean isEnabled(int position) {
        return true;
    }
    
    
    
    //GESTISCE IL CARICAMENTO DELLE IMMAGINI DELLA VETRINA
    
    public void display(final ImageView img, final String url, final ProgressBar spinner){
		
		
		
		// The options are rebuilt on every call: reset the view so a recycled row does not show
		// its previous image, scale exactly, use RGB_565 (2 bytes per pixel), cache in memory and
		// on disk, and fade in over 0 ms, which shows the image at once.
		final DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
		.resetViewBeforeLoading(true)
		.imageScaleType(ImageScaleType.EXACTLY)
		.bitmapConfig(Bitmap.Config.RGB_565)
		.cacheOnDisc(true)
		.cacheInMemory(true)
		.displayer(new FadeInBitmapDisplayer(0))
		.build();
		
		
		
		// The image view is hidden while the spinner runs and is shown again only on completion;
		// on failure only the spinner is hidden, so the image stays GONE, and a cancelled load
		// changes nothing.
		ImageLoader.getInstance().displayImage(url, img, defaultOptions, new ImageLoadingListener() {
	     
	    	@Override
	        public void onLoadingStarted(String imageUri, View view) {
	    		spinner.setVisibility(View.VISIBLE);
	    		img.setVisibility(View.GONE);
	        }

	    	@Override
	        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
	    		spinner.setVisibility(View.GONE);
	        }

	     
	    	@Override
	        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
	    		spinner.setVisibility(View.GONE);
	    		img.setVisibility(View.VISIBLE);
	        }

	    	@Override
	        public void onLoadingCancelled(String imageUri, View view) {
	        }
	    });

		

	}

    
    

    
    
}
