/*
 * After SimpleAdapter binds a row from its map data, getView shows the imageView2 marker only on
 * the first row and stripes row backgrounds by position.
 */
package tow.utils;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleAdapter;

import java.util.List;
import java.util.Map;

import lnw.lnwshoplib.R;

public class SearchContentAdapter extends SimpleAdapter{
	
	Context ctx;

	public SearchContentAdapter(Context context,
			List<? extends Map<String, ?>> data, int resource,
			String[] from, int[] to) {
		super(context, data, resource, from, to);
		ctx = context;		
	}	
	
	public View getView(int position, View convertView, ViewGroup parent) {
        View v = super.getView(position, convertView, parent);

        // Both branches are needed because rows are recycled: a view that was row 0 must hide its
        // image again when it is reused lower down.
        if(position != 0) {
 	       ImageView image = (ImageView) v.findViewById(R.id.imageView2);
 	       image.setVisibility(View.GONE);
       }
        
       if(position == 0) {
    	   ImageView image = (ImageView) v.findViewById(R.id.imageView2);
    	   image.setVisibility(View.VISIBLE);
       }
       
       // Odd positions are white and even ones light grey, so row 0 is grey and row 1 is white.
       if ((position % 2) == 1 ) {                
           v.setBackgroundColor(Color.WHITE);
       } else {
           v.setBackgroundColor(Color.rgb(246, 246, 246));
       }
           
       return v;
    }
    
}
