/*
 * Shows a splash banner while making sure the application's shop data is loaded, then opens the
 * library's main activity and closes itself. When no shop name is cached, onCreate starts an HTTP
 * request for the shop info. Its callback stores the parsed data on the application and calls
 * goToNextPage. After a failed request or parse, it shows a toast and still calls goToNextPage.
 */
package lnw.jpkidshop;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.widget.Toast;

import java.util.Timer;
import java.util.TimerTask;

import lnw.lnwshop.datatype.ShopData;
import lnw.lnwshoplib.LnwActivity;
import lnw.lnwshoplib.LnwApplication;
import lnw.lnwshoplib.interfaces.MikeHTTPInterface;

import mike.utils.MikeUtils;
import mike.utils.mikeHTTP;

import org.joda.time.Duration;
import org.joda.time.Instant;
import org.json.JSONObject;

//this main activity is for showing a advertisement
//before showing advertisement, need to make sure shop data is ready
public class MainActivity extends LnwActivity {
	
	LnwApplication lnwapp;
		
	Instant start;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(getActionBar() != null) getActionBar().hide();
		
		setContentView(R.layout.bannerv);
		
		
		lnwapp = (LnwApplication) this.getApplication();
		
		ShopData shop = lnwapp.yourAppShopData;
		
		// Shop data is fetched only when no name is cached, otherwise the next page opens at once.
		if (shop.shopName == null) {	
			// The start time lets the callback measure how long loading took.
			start = Instant.now();
			
			//get shop data
			mikeHTTP task = new mikeHTTP(new MikeHTTPInterface() {
				
				@Override
				public void onResponse(String json) {						
					//if error then json is null;
					if (json != null) {
						try{ 		
							JSONObject jo = new JSONObject(json);
							lnwapp.yourAppShopData = new ShopData(jo);

							Instant end = Instant.now();
							
							Duration duration = new Duration(start, end);
							Log.d("yourapp", "load shop data use time " + duration.getMillis());

							final long SHOW_TIME_MILLISECONDS = 2000; // Splash screen 
							// If loading took 500 ms, the timer waits the remaining 1500 ms so the
							// banner shows for at least two seconds, while loads of 2000 ms or
							// more go on at once.
							if (duration.getMillis() < SHOW_TIME_MILLISECONDS) {
								TimerTask task = new TimerTask() {
									@Override
									public void run() {	goToNextPage(); }
								};
							
								Timer opening = new  Timer();
								opening.schedule(task, SHOW_TIME_MILLISECONDS - duration.getMillis());
							}
							else
								goToNextPage();
							
						} catch (Exception e) {
							MikeUtils.mikeHandleError(e, "MainActivity : read shop data fail");
							
							Toast.makeText(MainActivity.this, "Please connect to internet", Toast.LENGTH_SHORT).show();
							// On a parse failure the app still moves on, and the application keeps
							// the shop data it already held.
							MainActivity.this.goToNextPage();
						}
					}
					else {
						Toast.makeText(MainActivity.this, "Please connect to internet", Toast.LENGTH_SHORT).show();
						MainActivity.this.goToNextPage();
					}						
				}
				
			}, (LnwApplication)MainActivity.this.getApplication());
			
			// The request URL is built from the current shop data with the shopinfo path added.
			task.execute(MikeUtils.getNewApiURL(shop) + "/json/shopinfo");
		}
		else
			goToNextPage();
	}
	
	private void goToNextPage() {
		Intent mainIntent = new Intent(MainActivity.this,
				lnw.lnwshoplib.MainActivity.class);
		MainActivity.this.startActivity(mainIntent);
		// Finishing takes the splash off the back stack, so Back does not return to it.
		MainActivity.this.finish();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returns true without adding any items, so the menu stays empty.
		return true;
	}
	

	
	
}
