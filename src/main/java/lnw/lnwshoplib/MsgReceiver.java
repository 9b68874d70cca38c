/*
 * Handles plain text shared to the app through ACTION_SEND and finishes right after dispatching,
 * so it shows no screen of its own. Text holding "_lnwaccs=" (or the "_lnwaccc" spelling) is tried
 * as a login value and kept only if the profile load succeeds. A "current_url=" address opens a
 * product or shop page. Any other text opens as a web link in the in-app browser, or falls back to
 * the main screen.
 */
package lnw.lnwshoplib;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import lnw.lnwshop.datatype.ShopData;
import lnw.lnwshoplib.datatype.ProductData2;
import lnw.lnwshoplib.interfaces.BooleanCall;

import mike.utils.MikeUtils;

public class MsgReceiver extends LnwActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        String action = intent.getAction();
        String type = intent.getType();
        
		// Other actions or types do nothing before the activity finishes.
		if (Intent.ACTION_SEND.equals(action) && type != null) {
			if ("text/plain".equals(type)) {
				handleSendText(intent);
			}
		}
        finish();
    }
    
    void handleSendText(Intent intent) {
		String text = intent.getStringExtra(Intent.EXTRA_TEXT);
        if(text == null){
            Log.d("lnw", "invalid data for open lnwshop");
            return;
        }
        
        // Text using the "_lnwaccc" spelling is rewritten so it takes the login branch below.
        if(text.contains("lnwaccc")){
            text = text.replace("_lnwaccc", "_lnwaccs");
        }
        if(text != null && text.contains("_lnwaccs=")){
            final LnwApplication lnwapp = (LnwApplication) getApplication();
            String value = null;
            if(text != null){
                // Only the key is removed, so "_lnwaccs=abc" gives "abc"; any other text around
                // the key stays in the value.
                value = text.replace("_lnwaccs=", ""); 
            }
            // the shared value becomes the login only once the server knows it as a session
            final String oldCookie = lnwapp.lnwCookie, session = value;
            // The candidate is set before the profile check, and the previous cookie is restored
            // when the check fails, so a rejected value does not replace a working login.
            lnwapp.lnwCookie = session;
            MikeUtils.loadUserProfile(this, new BooleanCall() {
                @Override
                public void CallBack(boolean ok) {
                    if (ok) MikeUtils.setLoginStatus(lnwapp, MsgReceiver.this, true, session);
                    else lnwapp.lnwCookie = oldCookie;
                }
            });
            
        } else if(text.contains("current_url=")) {
            String temp = text.replace("current_url=", "");
            String testurl = temp.replace("http://", "");
            testurl = testurl.replace("https://", "");
            testurl = testurl.replace("http//", "");
            testurl = testurl.replace("https//", "");
            if(temp.contains("/product")){//product 
                String[] tempV = testurl.split("/");
                openProduct(new ProductData2(tempV[tempV.length-1], new ShopData(tempV[0])));
            } else if(testurl.contains("/") && !testurl.contains("/recommend")){
                if(temp.contains("/aboutus")){//about us
                    // The section name goes in the static comeInWith field, then the shop opens
                    // using the domain before the first slash.
                    LnwApplication.comeInWith = "shopAbout";
                    String[] tempV = testurl.split("/");
                    openShop(new ShopData(tempV[0]));
                } else if(temp.contains("/category")){//category
                    LnwApplication.comeInWith = "shopCategory";
                    String[] tempV = testurl.split("/");
                    openShop(new ShopData(tempV[0]));
                } else {
                    // Other shop paths only show a greeting toast and open nothing.
                    Toast.makeText(getApplicationContext(), "Welcome to LnwShop Android App", Toast.LENGTH_SHORT).show();
                }
            } else {
                LnwApplication.comeInWith = "shopRecommend";
                if(testurl.contains("/recommend")){
                    String[] tempV = testurl.split("/");
                    openShop(new ShopData(tempV[0]));
                } else {
                    // With no slash left, the whole stripped text is the shop domain.
                    openShop(new ShopData(testurl));
                }
                
            }
        } else {
            if(text.contains("http://") || text.contains("https://")){
                Intent browserIntent = new Intent(this, LnwBrowserView.class);
                String timedText = (getApplication() != null && MikeUtils.isShopLink(text))? (text + (text.contains("?") ? "&" : "?") + MikeUtils.getCookieWithTime((LnwApplication) getApplication())) : text;
                browserIntent.putExtra("urlString",timedText);
                startActivity(browserIntent);
            } else {
                // Text with no web address just opens the main screen.
                startActivity(new Intent(this, MainActivity.class));
            }
        }
        
        
	}
    
}
