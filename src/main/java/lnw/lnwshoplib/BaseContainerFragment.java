/*
 * Keeps a stack of child fragments in container_framelayout: replaceFragment swaps the shown child
 * and can record the swap, and popFragment undoes the last recorded swap, returning false when
 * none exists so the caller can fall back to default back handling.
 */
package lnw.lnwshoplib;

import android.util.Log;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import mike.utils.MikeUtils;

public class BaseContainerFragment extends LnwFragment {
	
	public void replaceFragment(Fragment fragment, boolean addToBackStack) {
		FragmentTransaction transaction =  getChildFragmentManager().beginTransaction();
		
		transaction.replace(R.id.container_framelayout, fragment);
		
		if(addToBackStack) 
			transaction.addToBackStack(null);
		
		transaction.commit();
		// Runs the commit now, so the new child is attached when this method returns.
		getChildFragmentManager().executePendingTransactions();
	}

	
	public boolean popFragment() {
		if(MikeUtils.mikeDebugBot)
			Log.e("test", "pop fragment: " + getChildFragmentManager().getBackStackEntryCount());
		boolean b = false;
		if (getChildFragmentManager().getBackStackEntryCount() > 0) {
			b = true;
			// popBackStack is asynchronous; the true result only means an entry existed.
			getChildFragmentManager().popBackStack();
		} 
		return b;
	}
}
