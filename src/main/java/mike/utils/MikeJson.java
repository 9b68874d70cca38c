/*
 * Converts app data objects to and from org.json objects. getJsonFromAny picks a converter by
 * runtime type and passes ShopData to ShopData.getJsonFromShop. Products and blog entries are
 * mapped field by field to short JSON keys, and blog entries can also be read back. As a
 * JSONObject subclass, its sole override is getString, which does not throw.
 */
package mike.utils;

import android.util.Log;

import java.util.Map;

import lnw.lnwshop.datatype.ShopData;
import lnw.lnwshoplib.datatype.BlogEntry;
import lnw.lnwshoplib.datatype.ProductData2;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MikeJson extends JSONObject {
/**
 * Returns null instead of throwing when the key is missing or not convertible, reporting the error
 * through MikeUtils.mikeHandleError.
 */
@Override
public String getString(String key) throws JSONException {
	String reVal=null;
	try{
		reVal=super.getString(key);
	}catch(Exception e){
		MikeUtils.mikeHandleError(e,"mike json parse string fail");
	}
    return reVal;
}
/**
 * Dispatches on runtime type; any other type, null, or a conversion error yields null, and the
 * error is only logged.
 */
public static JSONObject getJsonFromAny(Object obj){
	JSONObject jsonObj=null;
	try{
		if(obj instanceof ShopData){
			jsonObj=ShopData.getJsonFromShop((ShopData)obj);
		}else if(obj instanceof ProductData2){
			jsonObj=getJsonFromProduct((ProductData2)obj);
		}else if(obj instanceof BlogEntry){
			jsonObj=getJsonFromBlogEntry((BlogEntry)obj);
		}
	}catch (Exception e){
		Log.d("myapp", "MikeJson convert to json fail");
	}
	return jsonObj;
}
/**
 * Writes only non-null fields, so absent data produces no key rather than a JSON null; arrays are
 * copied element by element and related products are converted recursively.
 */
public static JSONObject getJsonFromProduct(ProductData2 p)throws JSONException{
	JSONObject jsonProduct=new JSONObject();
	JSONArray relateds;

	if(p.productId!=null)jsonProduct.put("id", p.productId);
	if(p.productName!=null)jsonProduct.put("name", p.productName);

	if(p.productPrice!=null){
		JSONArray prices=new JSONArray();
		for(int i=0;i<p.productPrice.length;i++){
			prices.put(i, p.productPrice[i]);
		}
		jsonProduct.put("price", prices);
	}
	if(p.productPrice_old!=null)jsonProduct.put("price_old", p.productPrice_old);
	if(p.product_description!=null)jsonProduct.put("description", p.product_description);
	if(p.product_rating!=null)jsonProduct.put("rating", p.product_rating);
	if(p.product_total_review!=null)jsonProduct.put("total_review", p.product_total_review);
	if(p.product_status!=null)jsonProduct.put("status", p.product_status);
	if(p.product_sell_status!=null)jsonProduct.put("sell_status", p.product_sell_status);
	if(p.product_reviews!=null)jsonProduct.put("reviews", p.product_reviews);
	if(p.product_discusses!=null)jsonProduct.put("discusses", p.product_discusses);
	if(p.product_relates!=null){
		relateds=new JSONArray();
		for(int i=0;i<p.product_relates.length;i++){
			relateds.put(i, getJsonFromProduct(p.product_relates[i]));
		}
		jsonProduct.put("relateds", relateds);
	}
	if(p.product_code!=null)jsonProduct.put("code", p.product_code);
	if(p.product_weight!=null)jsonProduct.put("weight", p.product_weight);
	// attr becomes a nested object with one string entry per map entry.
	if(p.product_attr!=null){
		JSONObject temp=new JSONObject();
		for (Map.Entry<String, String> entry : p.product_attr.entrySet())
	    {
			temp.put(entry.getKey(),entry.getValue());
	    }
		jsonProduct.put("attr", temp);
	}
	if(p.product_subproducts!=null)jsonProduct.put("subproducts", p.product_subproducts);
	if(p.product_thumbnails!=null){
		JSONArray thumbnails=new JSONArray();
		for(int i=0;i<p.product_thumbnails.length;i++){
			thumbnails.put(i, p.product_thumbnails[i]);
		}
		jsonProduct.put("thumbnails", thumbnails);
	}
	if(p.product_images!=null){
		JSONArray images=new JSONArray();
		for(int i=0;i<p.product_images.length;i++){
			images.put(i, p.product_images[i]);
		}
		jsonProduct.put("images", images);
	}
	// The boolean is stored as 1 or 0.
	if(p.product_has_sub!=null)jsonProduct.put("has_sub", p.product_has_sub?1:0);
	// sellStatus uses the same sell_status key as product_sell_status, and put replaces, so
	// sellStatus wins when both are set.
	if(p.sellStatus!=null)jsonProduct.put("sell_status", p.sellStatus);

	return jsonProduct;
}
public static JSONObject getJsonFromBlogEntry(BlogEntry blog)throws JSONException{
	JSONObject jsonBlog=new JSONObject();
	if(blog.title!=null)jsonBlog.put("title",blog.title);
	if(blog.link!=null)jsonBlog.put("link",blog.link);
	if(blog.imageUrl!=null)jsonBlog.put("imageURL",blog.imageUrl);
	if(blog.pubDate!=null)jsonBlog.put("pubDate",blog.pubDate);
	if(blog.creator!=null)jsonBlog.put("creator",blog.creator);
	if(blog.category!=null)jsonBlog.put("category",blog.category);
	if(blog.content!=null)jsonBlog.put("content",blog.content);

	return jsonBlog;
}
public static BlogEntry getBlogEntryFromJson(JSONObject blog)throws JSONException{
	BlogEntry en=new BlogEntry();
	if(!blog.isNull("title"))en.title=blog.getString("title");
	if(!blog.isNull("link"))en.link=blog.getString("link");
	if(!blog.isNull("imageUrl"))en.imageUrl=blog.getString("imageUrl");
	if(!blog.isNull("pubDate"))en.pubDate=blog.getString("pubDate");
	if(!blog.isNull("creator"))en.creator=blog.getString("creator");
	if(!blog.isNull("category"))en.category=blog.getString("category");
	if(!blog.isNull("content"))en.content=blog.getString("content");
	// Both imageUrl and imageURL are accepted; imageURL is read last and wins, and it is the key
	// getJsonFromBlogEntry writes, so a round trip keeps the image.
	if(!blog.isNull("imageURL"))en.imageUrl=blog.getString("imageURL");
	return en;
}

}
