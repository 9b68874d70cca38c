/*
 * Builds list rows for search categories from two parallel lists, a display name and an id per
 * row, which are filled through clear and addItem. getView inflates or reuses a row and shows its
 * name. Only when the search mode given to the constructor is "Category" does it also set an icon,
 * found by name in a lazily built name-to-drawable map with cat_point as the fallback.
 * getCropImage keeps a separate bitmap cache that hands out drawable_icons by position.
 */
package tow.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import lnw.lnwshoplib.R;

public class SearchCategoriesAdapter extends BaseAdapter {

	private Context ctx;
	private LayoutInflater mInflater;
	/**
	 * Holds the row names. mData2 holds the ids at the same indexes, and addItem appends to both
	 * so position lookups stay aligned.
	 */
	private ArrayList<String> mData = new ArrayList<String>();
	private ArrayList<Integer> mData2 = new ArrayList<Integer>();
	
	/**
	 * getView compares this with "Category" to decide whether rows get an icon.
	 */
	String search;
	
	public SearchCategoriesAdapter(Context context,String str_search) {
			ctx = context;
			search = str_search;
		    mInflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

     }
	
    /**
     * Empties both lists without notifying, so the list view sees the change at the next addItem
     * or notifyDataSetChanged.
     */
    public void clear() {
        mData.clear();
        mData2.clear();
    }
    
    public void addItem(final String item,int id) {
        mData.add(item);
        mData2.add(id);
        notifyDataSetChanged();
    }
    
    public int getCount() {
        return mData.size();
    }
 
    public String getItem(int position) {
        return mData.get(position);
    }
 
    /**
     * Returns the id stored alongside the name, unlike getItemId, which returns the position
     * itself.
     */
    public int getId(int position) {
        return mData2.get(position);
    }
 
    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A row is inflated only when no recycled view is given, and its ViewHolder is stored as
        // the tag so later calls skip findViewById.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.search_row_categories, null);
            holder = new ViewHolder();
            holder.textView = (TextView)convertView.findViewById(R.id.text_category);
            holder.imageView = (ImageView)convertView.findViewById(R.id.icon_category);
            convertView.setTag(holder);
            // Set only on inflation; reused rows keep the white background they got then.
            convertView.setBackgroundColor(Color.WHITE);
        } else {
            holder = (ViewHolder)convertView.getTag();
        }
        holder.textView.setText(mData.get(position));     
        if(search.equals("Category")) {
        	int catIcon = this.getCropImageFromName(mData.get(position));
        	holder.imageView.setImageResource(catIcon);
        }
        return convertView;
    }
    
    Bitmap image;
    View testView;
    String url;
    
    /**
     * getCropImage hands these out by position: item 0 gets cat_shirt, item 1 gets cat_cosmetic,
     * and positions 20 and up get cat_point.
     */
    int[] drawable_icons = {
        	R.drawable.cat_shirt,
        	R.drawable.cat_cosmetic,
        	R.drawable.cat_balloon,
        	R.drawable.cat_leaf,
        	R.drawable.cat_bottle,
        	R.drawable.cat_home,
        	R.drawable.cat_cutlery,
        	R.drawable.cat_monitor,
        	R.drawable.cat_film,
        	R.drawable.cat_animal,
        	R.drawable.cat_book,
        	R.drawable.cat_scissors,
        	R.drawable.cat_tools,
        	R.drawable.cat_globe,
        	R.drawable.cat_camera,
        	R.drawable.cat_sports,
        	R.drawable.cat_car,
        	R.drawable.cat_map,
        	R.drawable.cat_point,
        	R.drawable.cat_robot
    };
    
	ArrayList<Bitmap> mainIcons = null;
	Map<String, Integer> iconMap = null;
    
    // Maps a category name to its icon, falling back to cat_point for unknown names
    public Integer getCropImageFromName(String str_name) {
    	
    	// Filled once, on the first lookup. Keys must match the row text exactly, and two keys
    	// share cat_cosmetic.
    	if(iconMap == null) {
    		iconMap = new HashMap<String,Integer>();
    		iconMap.put("เสื้อผ้า เครื่องแต่งกาย แฟชั่นต่างๆ",R.drawable.cat_shirt);
    		iconMap.put("สุขภาพ และความงาม",R.drawable.cat_cosmetic);
       		iconMap.put("ของเล่น ของสะสม ของที่ระลึก",R.drawable.cat_balloon);
       		iconMap.put("ของใช้ ของตกแต่งบ้าน",R.drawable.cat_home);
       		iconMap.put("แม่และเด็ก",R.drawable.cat_bottle);
       		iconMap.put("บ้านและที่ดิน",R.drawable.cat_map);
       		iconMap.put("อาหาร และเครื่องดื่ม",R.drawable.cat_cutlery);
       		iconMap.put("เทคโนโลยี มือถือ คอมพิวเตอร์",R.drawable.cat_monitor);
       		iconMap.put("เกมและอุปกรณ์",R.drawable.cat_robot);
       		iconMap.put("กล้องและอุปกรณ์",R.drawable.cat_camera);
       		iconMap.put("สัตว์เลี้ยงและอุปกรณ์",R.drawable.cat_animal);
       		iconMap.put("หนังสือและนิตยสาร",R.drawable.cat_book);
       		iconMap.put("บันเทิง ดนตรีและภาพยนต์",R.drawable.cat_film);
       		iconMap.put("กีฬาและกิจกรรม outdoor",R.drawable.cat_sports);
       		iconMap.put("รถ ยานพาหนะ",R.drawable.cat_car);
       		iconMap.put("อาหารเสริมและผลิตภัณฑ์เพื่อสุขภาพ",R.drawable.cat_cosmetic);
       		iconMap.put("อุปกรณ์และเครื่องมือช่าง",R.drawable.cat_tools);
       		iconMap.put("ของเก่า ของสะสม",R.drawable.cat_globe);
       		iconMap.put("เครื่องเขียนและอุปกรณ์สำนักงาน",R.drawable.cat_scissors);
    	}	
    	    	
    	Integer resultInt = iconMap.get(str_name);
    	// Any name not in the map, including one that differs only by spacing, gets cat_point.
    	if(resultInt == null) return R.drawable.cat_point;
    	return resultInt;
    	
    }
    
    public Bitmap getCropImage(int position) {

    	// Decodes one bitmap per item on the first call, using the item count at that moment;
    	// later calls reuse this list even if the items change.
    	if(mainIcons == null) {
    		mainIcons = new ArrayList<Bitmap>();
    		for(int i=0;i<mData.size();i++) {
    			
    			if(i < drawable_icons.length) mainIcons.add(i,BitmapFactory.decodeResource(ctx.getResources(),drawable_icons[i]));
    			else mainIcons.add(i,BitmapFactory.decodeResource(ctx.getResources(),R.drawable.cat_point));    			
    		}
    	}  

    	// Positions past the cache return its last bitmap, so with 3 cached items, position 7 gets
    	// the bitmap for position 2.
    	if(position >= mainIcons.size())    		
    	return mainIcons.get(mainIcons.size()-1);
    	
    	return mainIcons.get(position);

	}

	/**
	 * Holds a row's two child views so getView can refill a recycled row directly.
	 */
	public static class ViewHolder {
		public TextView textView;
	    public ImageView imageView;
	}

}
