/*
 * Static helpers that build an Intent for each app screen, attach extras, and launch it from the
 * caller. Most come in Activity and Fragment overloads. ShopData or ProductData2 is handed over
 * through MikeUtils.setNewResource, keyed by the class's toString. Screens whose outcome the
 * caller handles are opened for result with a request code from LnwApplication.
 */
package mike.utils;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import androidx.fragment.app.Fragment;

import lnw.lnwshop.datatype.ShopData;
import lnw.lnwshoplib.CartBasketView;
import lnw.lnwshoplib.CartCompleteView;
import lnw.lnwshoplib.CommentEdit;
import lnw.lnwshoplib.LnwApplication;
import lnw.lnwshoplib.LoginView;
import lnw.lnwshoplib.OrderSelectOrderView;
import lnw.lnwshoplib.ProductImageFullView;
import lnw.lnwshoplib.ProductView;
import lnw.lnwshoplib.ShopCategoryViewContainer;
import lnw.lnwshoplib.TopicAndComment;
import lnw.lnwshoplib.datatype.ProductData2;

//responsible for opening pages
public class MikeHub {
	/**
	 * Mode, topic id and a fixed title travel as string extras; the result arrives in the caller's
	 * onActivityResult under requestCodeCommentEdit.
	 */
	public static void openCommentEdit(Activity v,ShopData data,String mode,String tId,String fixedText){
		Intent intent = new Intent(v,CommentEdit.class);
		intent.putExtra("mode", mode);
		intent.putExtra("topicID", tId);
		intent.putExtra("title", fixedText);
		MikeUtils.setNewResource(ShopData.class.toString(),data,intent);
		v.startActivityForResult(intent, LnwApplication.requestCodeCommentEdit);
	}
	/**
	 * Fragment overload: the host activity supplies the context, so the fragment must be attached,
	 * and starting through the fragment routes the result to the fragment's own onActivityResult.
	 */
	public static void openCommentEdit(Fragment v,ShopData data,String mode,String tId,String fixedText){
		Intent intent = new Intent(v.getActivity(),CommentEdit.class);
		intent.putExtra("mode", mode);
		intent.putExtra("topicID", tId);
		intent.putExtra("title", fixedText);
		MikeUtils.setNewResource(ShopData.class.toString(),data,intent);
		v.startActivityForResult(intent, LnwApplication.requestCodeCommentEdit);
	}
	public static void openProduct(Activity v,ProductData2 data){
		Intent intent = new Intent(v,ProductView.class);
		MikeUtils.setNewResource(ProductData2.class.toString(),data,intent);
		v.startActivityForResult(intent, LnwApplication.requestCodeProductView);
	}
	public static void openProduct(Fragment v,ProductData2 data){
		Intent intent = new Intent(v.getActivity(),ProductView.class);
		MikeUtils.setNewResource(ProductData2.class.toString(),data,intent);
		v.startActivityForResult(intent, LnwApplication.requestCodeProductView);
	}
	public static void openProductLink(){

	}
	/**
	 * The Intent is built from the application context, but the launch still goes through v, so
	 * the result returns to this activity.
	 */
	public static void openCategory(Activity v,String cId,ShopData data){
		Intent intent = new Intent(v.getApplicationContext(),ShopCategoryViewContainer.class);
		intent.putExtra("id", cId);
		MikeUtils.setNewResource(ShopData.class.toString(),data,intent);
		v.startActivityForResult(intent, LnwApplication.requestCodeCategoryView);
	}
	public static void openCategory(Fragment v,String cId,ShopData data){
		Intent intent = new Intent(v.getActivity().getApplicationContext(),ShopCategoryViewContainer.class);
		intent.putExtra("id", cId);
		MikeUtils.setNewResource(ShopData.class.toString(),data,intent);
		v.startActivityForResult(intent, LnwApplication.requestCodeCategoryView);
	}
	public static void openCartBasket(Activity v,ShopData data){
		Intent intent = new Intent(v,CartBasketView.class);
		MikeUtils.setNewResource(ShopData.class.toString(),data,intent);
		v.startActivityForResult(intent, LnwApplication.requestCodeCartBasketView);
	}
	public static void openCartBasket(Fragment v,ShopData data){
		Intent intent = new Intent(v.getActivity(),CartBasketView.class);
		MikeUtils.setNewResource(ShopData.class.toString(),data,intent);
		v.startActivityForResult(intent, LnwApplication.requestCodeCartBasketView);
	}
	/**
	 * Started with startActivity, so no result comes back; order id and default price go as string
	 * extras.
	 */
	public static void openCartComplete(Activity v,String oId,String defaultPrice,ShopData data){
		Intent intent = new Intent(v,CartCompleteView.class);
		MikeUtils.setNewResource(ShopData.class.toString(),data,intent);
		intent.putExtra("order_id", oId);
		intent.putExtra("default_price", defaultPrice);
		v.startActivity(intent);
	}
	public static void openProductImageFullView(Activity v,int position,String imageName,String[] images){
		Intent intent= new Intent(v,ProductImageFullView.class);
		intent.putExtra("position", position);
		intent.putExtra("image_name", imageName);
		intent.putExtra("imageurls",images);
		v.startActivityForResult(intent, LnwApplication.requestCodeProductFullView);
	}
	public static void openSpecialLink(String urlWithoutHttp,String cookie,Activity v){
		if(urlWithoutHttp==null||urlWithoutHttp.equals(""))return;

		if(urlWithoutHttp.contains("facebook.com"))urlWithoutHttp=urlWithoutHttp.replace("www.facebook.com", "m.facebook.com");
		if(!urlWithoutHttp.contains("http://")&&!urlWithoutHttp.contains("https://"))urlWithoutHttp="http://"+urlWithoutHttp;

		String shopStuff=MikeUtils.getCookieWithTime((LnwApplication)v.getApplication());
		// Links accepted by MikeUtils.isShopLink get the cookie-with-time string appended, joined
		// with & when a query already exists and with ? otherwise.
		if(MikeUtils.isShopLink(urlWithoutHttp))urlWithoutHttp=urlWithoutHttp+(urlWithoutHttp.contains("?")?"&":"?")+shopStuff;

		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlWithoutHttp));
		v.startActivity(intent);
	}
	public static void openOrderSelectOrder(Activity v,String mode,ShopData sdata){
		Intent i=new Intent(v,OrderSelectOrderView.class);
		i.putExtra("mode", mode);
		MikeUtils.setNewResource(ShopData.class.toString(),sdata,i);
		v.startActivity(i);
	}
	public static void openLoginPage(Activity v){
		Intent i = new Intent(v,LoginView.class);
		v.startActivityForResult(i,LnwApplication.requestCodeLoginView);
	}
	public static void openLoginPage(Fragment v){
		Intent i = new Intent(v.getActivity(),LoginView.class);
		v.startActivityForResult(i,LnwApplication.requestCodeLoginView);
	}
	/**
	 * Overload for the framework android.app.Fragment, alongside the androidx one above.
	 */
	public static void openLoginPage(android.app.Fragment v){
		Intent i = new Intent(v.getActivity(),LoginView.class);
		v.startActivityForResult(i,LnwApplication.requestCodeLoginView);
	}
	public static void openTopicAndComment(Activity v,String topicTitle,String isPin,String topicId,String totalReply,ShopData data){
		Intent intent = new Intent(v.getApplicationContext(),TopicAndComment.class);
		// data may be null, in which case no ShopData is attached.
		if(data!=null)MikeUtils.setNewResource(ShopData.class.toString(),data,intent);
        // If TopicAndComment is already in the task, the activities above it are closed.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    intent.putExtra("topic_title", topicTitle);
	    intent.putExtra("isPin", isPin);
	    intent.putExtra("topic_id", topicId);
	    intent.putExtra("topic_replies", totalReply);
        v.startActivity(intent);
	}
}
