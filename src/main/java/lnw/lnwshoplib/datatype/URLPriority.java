/*
 * Groups a URL with a priority, a position and an ImageView.
 */
package lnw.lnwshoplib.datatype;

import android.widget.ImageView;

public class URLPriority {
    public String url;
    public int priority;
    public int position;
    public ImageView imgv;

}
