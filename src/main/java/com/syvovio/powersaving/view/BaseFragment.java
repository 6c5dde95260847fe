/*
 * Abstract fragment that inflates the shared list layout and hands its ListView to the subclass
 * through initContent before returning the view.
 */
package com.syvovio.powersaving.view;

import android.app.Fragment;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.syvovio.powersaving.R;

public abstract class BaseFragment extends Fragment {
	private static final String TAG = "BaseFragment";
	public abstract void initContent(ListView list);
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.i(TAG, "onCreateView");
		View view=inflater.inflate(R.layout.powerlist_fragment,null);
		ListView lv=(ListView) view.findViewById(R.id.list_content);
		Log.i(TAG, "lv="+lv);
		// Runs before onCreateView returns, so getView() is still null inside initContent.
		initContent(lv);
		return view;
	}
}
