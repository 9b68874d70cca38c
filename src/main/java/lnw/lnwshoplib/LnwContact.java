package lnw.lnwshoplib;

import lnw.lnwshoplib.interfaces.LnwContactUsInterface;

/**
 * The app's contact-us form (AboutView's menu): the message form of ShopMessageView started with no
 * shop, so a message goes to the platform's own send_message endpoint.
 */
public class LnwContact extends ShopMessageView implements LnwContactUsInterface {

	@Override
	public void onSendContactInfo() {
		findViewById(R.id.shop_message_send).performClick();
	}
}
