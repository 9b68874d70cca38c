/*
 * Fragment base that reports a screen entry to MyAnalyticHelper on each resume, skipping the
 * report while no activity is attached.
 */
package lnw.lnwshoplib;

import androidx.fragment.app.Fragment;

import mike.utils.MyAnalyticHelper;

public class LnwFragment extends Fragment
{

	@Override
	public void onResume() {
		super.onResume();
		if(getActivity() == null)
			return;
		MyAnalyticHelper.doEnterScreen(this);
	}
}
