/*
 * Launches outside apps from shop screens. It opens a Facebook page or Twitter profile (in the
 * native app when installed, else as a mobile web URL), an email chooser, a map at a shop address,
 * the phone dialer, and either a plain-text share aimed at one named app or a Facebook link share
 * dialog. When there are several addresses or comma-separated phone numbers, a dialog lets the
 * user pick one before launch, and empty input shows a Toast instead. URL templates come from
 * string resources.
 */
package mike.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.widget.Toast;

import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;

import java.util.List;

import lnw.lnwshoplib.R;
import lnw.lnwshoplib.datatype.SocialType;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MikeSocial {
	
	/**
	 * The app is used only when the Facebook package reports a version code at or above a fixed
	 * threshold and checkAppInstalled also agrees. Otherwise, including when the package is absent
	 * and NameNotFoundException is thrown, the page opens in the browser.
	 */
	public static void openFacebookPage(String fanpage,Context context){
		try{
		   int versionCode =context.getPackageManager().getPackageInfo("com.facebook.katana", 0).versionCode;
		   if (versionCode >= 3002850 && MikeUtils.checkAppInstalled(SocialType.Facebook,context)) { //newer versions of fb app
		       // The full web URL of the page is built first and then appended to the app's URL
		       // prefix, so the app receives the whole web address.
		       String facebook=context.getString(R.string.url_facebook) +fanpage;
		       Uri uri = Uri.parse(context.getString(R.string.url_facebook_app_new) + facebook);
		       context.startActivity(new Intent(Intent.ACTION_VIEW, uri));
		   }
		   else {
		       openFBWithBrowser(fanpage, context);
		   }
		} catch (PackageManager.NameNotFoundException e){
			openFBWithBrowser(fanpage, context);
		}
	}
	
	private static void openFBWithBrowser(String fanpage, Context con) {
		// The fanpage value fills the format placeholder in the mobile URL resource.
		String url = con.getString(R.string.url_facebook_mobile, fanpage);
    	Intent in = new Intent(Intent.ACTION_VIEW,Uri.parse(url));
    	con.startActivity(in);
	}
	
	/**
	 * Chooses the app or the mobile web URL template depending on whether the Twitter app is
	 * installed; both templates are filled with accountID.
	 */
	public static void openTwitterPage(String accountID, Context context){
		if (MikeUtils.checkAppInstalled(SocialType.Twitter, context)) {
			String url=context.getString(R.string.url_twitter_app, accountID);
			Intent intent=new Intent(Intent.ACTION_VIEW,Uri.parse(url));
			context.startActivity(intent);
		}else{
			String url=context.getString(R.string.url_twitter_mobile, accountID);
			Intent intent=new Intent(Intent.ACTION_VIEW,Uri.parse(url));
			context.startActivity(intent);
		}
	}
	
	/**
	 * The message/rfc822 type asks for email apps, and the recipient goes in as a one-element
	 * array, as EXTRA_EMAIL requires. The chooser has no title.
	 */
	public static void openEmail(final String toEmail, final String title, final String detail, Activity activity){
		Intent intent = new Intent(android.content.Intent.ACTION_SEND);
        intent.setType("message/rfc822");
        intent.putExtra(Intent.EXTRA_EMAIL, new String[] { toEmail });
        intent.putExtra(Intent.EXTRA_SUBJECT, title);
        intent.putExtra(Intent.EXTRA_TEXT, detail);
        activity.startActivity(Intent.createChooser(intent, null));
	}
	
	/**
	 * Any exception, including a JSONException from a bad entry, is caught and reported through
	 * mikeHandleError instead of propagating to the caller.
	 */
	public static void openMap(final JSONArray addressList, final Context context,final String shopFullName){
		try{
            // A single address opens the map at once; several show a picker, as callPhone does for
            // several numbers, and the chosen one opens.
            if(addressList.length()<=0){
                Toast.makeText(context, "ไม่มีข้อมูลที่อยู่", Toast.LENGTH_SHORT).show();
            }else if(addressList.length()==1){
                openMapNow(addressList.getJSONObject(0), context, shopFullName);
            }else{
                final String[] addressArr=new String[addressList.length()];
                for(int i=0;i<addressArr.length;i++){
                    // Each picker label is the address field with its HTML markup stripped and
                    // trimmed; a missing address gives an empty label.
                    addressArr[i]=Html.fromHtml(addressList.getJSONObject(i).optString("address")).toString().trim();
                }
                AlertDialog.Builder selectAddressDialog=new AlertDialog.Builder(context);
                selectAddressDialog.setTitle("แผนที่");
                selectAddressDialog.setItems(addressArr, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try{
                            openMapNow(addressList.getJSONObject(which), context, shopFullName);
                        }catch(JSONException ex){
                            MikeUtils.mikeHandleError(ex, "mike social reading map fail");
                        }
                    }
                });
                MikeUtils.showAlert(selectAddressDialog.create());
            }
        }catch(Exception ex){
            MikeUtils.mikeHandleError(ex, "mike social reading map fail");
        }
	}
	
	/**
	 * Builds a geo URI centered on the coordinates, with a query label of the coordinates plus the
	 * shop name in parentheses, at zoom 16. For example, 13.7, 100.5 and "Shop" give
	 * geo:13.7,100.5?q=13.7%2C100.5(Shop)&z=16. If either coordinate is null, a Toast is shown
	 * instead.
	 */
	private static void openMapNow(final JSONObject jShopAddress, Context context
            ,final String shopFullName) throws JSONException{
		if(!jShopAddress.isNull("latitude")&&!jShopAddress.isNull("longitude")){
            String lat=jShopAddress.getString("latitude");
            String lng=jShopAddress.getString("longitude");
			String uri="geo:"+lat+","+lng;
	        uri +="?q="+Uri.encode(lat+","+lng+"("+shopFullName+")");
	        uri += "&z=16";
	        Intent intent = new Intent(android.content.Intent.ACTION_VIEW, 
	        		Uri.parse(uri));
	        context.startActivity(intent);
        }else{
        	Toast.makeText(context, "ไม่มีข้อมูลสถานที่ตั้ง", Toast.LENGTH_SHORT).show();
        }
	}
	
	/**
	 * A single entry dials the whole original string, so in "123," the trailing comma stays in the
	 * number. A string made only of commas splits into zero entries and does nothing.
	 */
	public static void callPhone(String phone,final Context context){
		if(phone==null||phone.equals("")){
			Toast.makeText(context, "ไม่มีเบอร์โทรศัพท์",Toast.LENGTH_SHORT).show();
			return;
		}
		final String[] numberArr=phone.split(",");
		if(numberArr.length==1){
			callNow(phone, context);
		}else if(numberArr.length>1){
		    AlertDialog.Builder selectPhoneNumberDialog=new AlertDialog.Builder(context);
		    selectPhoneNumberDialog.setTitle("โทร");
		    selectPhoneNumberDialog.setItems(numberArr, new DialogInterface.OnClickListener() {
                
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    callNow(numberArr[which], context);
                }
            });
		    MikeUtils.showAlert(selectPhoneNumberDialog.create());
		}
	}
	
	/**
	 * ACTION_DIAL opens the dialer with the number filled in but does not place the call. It is
	 * sent only when the SIM is ready; otherwise a Toast is shown.
	 */
	public static void callNow(String phone,final Context context){
		if(!isTelephonyEnabled(context)){
			Toast.makeText(context, "No phone function available",Toast.LENGTH_SHORT).show();
			return;
		}
		Intent intent = new Intent(Intent.ACTION_DIAL);
		intent.setData(Uri.parse("tel:"+phone));
		context.startActivity(intent);
	}
	
	/**
	 * Returns true only when a TelephonyManager exists and the SIM state is READY. A missing SIM,
	 * or one that still needs a PIN, gives false.
	 */
	public static boolean isTelephonyEnabled(Context context){        
        TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);        
        if(tm != null && tm.getSimState()==TelephonyManager.SIM_STATE_READY){           
            return true;
        }    
        return false; 
    }

	
	/**
	 * Sends a plain-text ACTION_SEND to the first resolved activity whose class name contains the
	 * mapped package name, or whose package equals it. An unknown socialName maps to an empty
	 * string, which every class name contains, so the first resolved activity is launched.
	 */
	public static void shareToSocial(String topic, String content, final Context context ,String socialName){
		String socialClassName="";
		if(socialName.equals("facebook"))socialClassName="com.facebook.katana";
		else if(socialName.equals("twitter"))socialClassName="com.twitter";
		else if(socialName.equals("lnwshop"))socialClassName="lnw.lnwshop";
		
		Intent sharingIntent = new Intent(Intent.ACTION_SEND);
		sharingIntent.setType("text/plain");
		sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, topic);
		sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, content);
	
		PackageManager pm = context.getPackageManager();
		ComponentName comp;
		int appNotFound=0;
		List<ResolveInfo> activityList = pm.queryIntentActivities(sharingIntent, 0);
		for (final ResolveInfo app : activityList) {
			if ((app.activityInfo.name.contains(socialClassName)) ||
				(app.activityInfo.applicationInfo.packageName.equals(socialClassName))) {
				comp = new ComponentName(app.activityInfo.applicationInfo.packageName, app.activityInfo.name);
				// For lnwshop, only an activity in this app's own package is started, as a new
				// task that clears the old one. Matching activities in other packages are passed
				// over without being counted as not found.
				if(socialName.equals("lnwshop")){
					sharingIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED); 
					if(context.getPackageName().equals(app.activityInfo.packageName)){
						sharingIntent.setComponent(comp); 
						context.startActivity(sharingIntent);
						break;
					}
				}else{
					sharingIntent.addCategory(Intent.CATEGORY_LAUNCHER);
					sharingIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
					sharingIntent.setComponent(comp); 
					context.startActivity(sharingIntent);
					break;
				}
			}else{
				appNotFound++;
			}
		}
		
		// The Toast shows only when no resolved activity matched, and also when the activity list
		// is empty, since 0 then equals the size.
		if(appNotFound==activityList.size()){
			Toast.makeText(context, socialName+ " application not available",Toast.LENGTH_SHORT).show();
		}
	}
	
    /**
     * Shares only a link by passing null for the title, detail and image.
     */
    public static void shareToFacebook2019(ShareDialog shareDialog, final String subject){
        shareToFacebook(shareDialog, subject, null, null, null);
    }

	/**
	 * subject is parsed as the content URL of a Facebook link share and shown in the given
	 * ShareDialog.
	 */
	public static void shareToFacebook(ShareDialog shareDialog, final String subject,final String title, final String detail, final String imageUrl){
		ShareLinkContent content = new ShareLinkContent.Builder()
        .setContentUrl(Uri.parse(subject))
        .build();
		shareDialog.show(content);
	}
}
