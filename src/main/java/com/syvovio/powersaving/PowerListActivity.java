package com.syvovio.powersaving;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

public class PowerListActivity extends Activity {
	List mList;
    ProgressDialog progressDialog;
    PowerListAdapter powerListAdapter;
    BatteryClient phoneStateHelper;
    private LinearLayout backButtonLayout;
    private ListView listView;
    private final String TAG="PowerListActivity";
    private final int DIALOG_LOADING = 1;
	BatteryState batteryState;
	/**
	 * The dialog is shown before the loader thread starts, so it is already up when loading
	 * begins.
	 */
	private void showLoadingDialog() {
        showDialog(DIALOG_LOADING);
        new DataLoadThread(this).start();
    }
	
	
	 /**
	  * Two decimals followed by a percent sign. For example, 12.345 gives "12.35%".
	  */
	 final String format(double value) {
	        return String.format("%1$.2f%%", value);
	  }
	 
	 Handler mHandler = new PowerListHandler(this);
	 
	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.battery_list);
		
		phoneStateHelper = BatteryClient.getInstance(getBaseContext(), null);
        
        ActionBar actionBar =  getActionBar();
        if(actionBar!=null){
            actionBar.setDisplayShowCustomEnabled(true);
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View customView = inflater.inflate(R.layout.title, null);
            actionBar.setCustomView(customView, new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT));
            TextView textView = (TextView) customView.findViewById(R.id.title_text);
            textView.setText(R.string.settings_power_consumption_rank);
         }

        listView = (ListView) findViewById(R.id.listview);
        listView.setOnItemClickListener(new ItemClickListener(this));
		// The adapter is attached before loading starts, so results have a list to fill.
		powerListAdapter = new PowerListAdapter(this);
        listView.setAdapter(powerListAdapter);
        showLoadingDialog();	
        backButtonLayout = (LinearLayout) findViewById(R.id.set_back);
        backButtonLayout.setOnClickListener(new BackClickListener(this));
	}
	
	@Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
        case DIALOG_LOADING:
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.waitplease));
            return progressDialog;
        }
        // Only DIALOG_LOADING is built here. Any other id gives null.
        return null;
    }
	
	@Override  
    protected void onDestroy(){  
        super.onDestroy();
    }
}
