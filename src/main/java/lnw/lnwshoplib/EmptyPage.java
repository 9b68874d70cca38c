/*
 * Fragment that adds nothing to LnwFragment's creation; its main does nothing.
 */
package lnw.lnwshoplib;

import android.os.Bundle;

public class EmptyPage extends LnwFragment{
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        
	}
	
	public static void main(String[] ss) {}
}
