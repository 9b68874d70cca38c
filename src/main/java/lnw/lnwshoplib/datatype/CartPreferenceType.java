/*
 * Supplies the preference key under which the selected cart address is stored.
 */
package lnw.lnwshoplib.datatype;

import lnw.lnwshoplib.LnwActivity;

public class CartPreferenceType extends LnwActivity
{
    public static final String selectedAddr = "selected_addr";
}
