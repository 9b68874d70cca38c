/*
 * Single no-argument hook fired to send contact information.
 */
package lnw.lnwshoplib.interfaces;

public interface LnwContactUsInterface {
    void onSendContactInfo();
}
