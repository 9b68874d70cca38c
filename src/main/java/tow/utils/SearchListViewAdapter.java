/*
 * Lets SimpleAdapter bind each row from its map data, then alternates background colours so the
 * rows are striped.
 */
package tow.utils;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;

import java.util.List;
import java.util.Map;

public class SearchListViewAdapter extends SimpleAdapter{


	public SearchListViewAdapter(Context context,
			List<? extends Map<String, ?>> data, int resource,
			String[] from, int[] to) {
		super(context, data, resource, from, to);
	}
	
	public View getView(int position, View convertView, ViewGroup parent) {
		
        View row = super.getView(position, convertView, parent);
        
        // The colour is set on every call because recycled rows keep their old background;
        // position 3 gets white and position 4 gets grey rgb(246, 246, 246).
        if ((position % 2) == 1 ) {                
            row.setBackgroundColor(Color.WHITE);
        } else {
            row.setBackgroundColor(Color.rgb(246, 246, 246));
        }
            
		return row;
		
	}	
	
}
