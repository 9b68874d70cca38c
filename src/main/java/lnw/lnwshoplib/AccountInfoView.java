/*
 * Shows the signed-in user's profile from LnwApplication.userData, closing with a toast if none is
 * loaded. It fills the shared profile header, hides its star icon and reuses its shop-amount text
 * to show the email, then sets one text view per UserData field.
 */
package lnw.lnwshoplib;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import lnw.lnwshoplib.datatype.UserData;

import mike.utils.MikeUtils;

public class AccountInfoView extends LnwActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.account_detail);
		
		LnwApplication app = (LnwApplication) getApplication();
		
		
		UserData ud = app.userData;
		
		if(ud == null){
			Toast.makeText(getApplicationContext(), "fail to read user data", Toast.LENGTH_SHORT).show();
			// finish() does not stop onCreate, so the return is needed to keep the field reads
			// below from hitting null.
			finish();
			return;
		}
		
		MikeUtils.setProfileData(MikeUtils.getScreenSize(this),  this.findViewById(android.R.id.content), app.userData);
		
		ImageView starIcon = (ImageView) findViewById(R.id.fav_head_star_icon);
		starIcon.setVisibility(View.GONE);
		
		
		TextView tv2 = (TextView) findViewById(R.id.fav_shop_amount);
		// A null email is shown as empty text.
		tv2.setText(app.userData.email == null ?"":app.userData.email);
		MikeUtils.setMargin(tv2, 0);
		
		MikeUtils.setTextView(this, R.id.ainfo_birthday, ud.birthday);
		MikeUtils.setTextView(this, R.id.ainfo_display_name, ud.name);
		MikeUtils.setTextView(this, R.id.ainfo_facebook, ud.facebook);
		MikeUtils.setTextView(this, R.id.ainfo_gender, ud.gender);
		MikeUtils.setTextView(this, R.id.ainfo_name, ud.firstName);
		MikeUtils.setTextView(this, R.id.ainfo_surname, ud.surName);
		MikeUtils.setTextView(this, R.id.ainfo_tel, ud.tel);
		MikeUtils.setTextView(this, R.id.ainfo_twitter, ud.twitter);
		
		
	}
}
