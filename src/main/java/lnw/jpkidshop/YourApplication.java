package lnw.jpkidshop;

import lnw.lnwshoplib.LnwApplication;

public class YourApplication extends LnwApplication {
	@Override
    public void onCreate() {
		
		//Configure your appplication info here
		//Webiste URL is the URL of the shop on ThisSameWebsite(dot)com
        yourAppURL = "www.shop-sample.example";
        //this id is from the URL on ThisSameWebsite
        yourAppID = "YOUR_SHOP_ID";
        //AppPureName is the name of the shop site, which used for display to user
        AppPureName = getString(R.string.app_name);     
        //Following are for communication to server. no need to change
        AppName = AppName + "/" + AppPureName;
        
        super.onCreate();
    }

}
