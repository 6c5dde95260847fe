/*
 * Shows each consumer from BatteryState.getBatteryStats() with its share as text and as a bar.
 * onCreate fixes portrait, sets a custom action-bar title and attaches the adapter and listeners,
 * then shows a wait dialog and starts a background thread that builds the statistics. The thread
 * posts the list to a handler, which stores it in mList, refreshes the adapter and closes the
 * dialog. The adapter reads mList directly and shows no rows until then. Tapping a row with a
 * package opens that app's system details screen, and the back area finishes the activity.
 */
package com.syvovio.powersaving;

import android.app.ActionBar;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Message;
import android.provider.Settings;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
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
	/**
	 * Set only by PowerListHandler; null until the first load finishes.
	 */
	List mList;
    ProgressDialog progressDialog;
    PowerListAdapter powerListAdapter;
    BatteryClient phoneStateHelper;
    private LinearLayout backButtonLayout;
    private ListView listView;
    private final String TAG="PowerListActivity";
    /**
     * Dialog id passed to showDialog and matched in onCreateDialog.
     */
    private final int DIALOG_LOADING = 1;
	BatteryState batteryState;
	/**
	 * showDialog calls onCreateDialog on first use, so progressDialog is set before the thread is
	 * started.
	 */
	private void showLoadingDialog() {
        showDialog(DIALOG_LOADING);
        new DataLoadThread(this).start();
    }
	
	
	 /**
	  * Two decimals and a percent sign; for example, 3.14159 gives "3.14%".
	  */
	 final String format(double value) {
	        return String.format("%1$.2f%%", value);
	  }
	 
	 /**
	  * Created while the activity is constructed on the main thread, so its messages are handled
	  * there and may update views.
	  */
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
        return null;
    }
	
	@Override  
    protected void onDestroy(){  
        super.onDestroy();
    }

	/** Builds the power-use list from the battery service's statistics off the main thread. */
	static class DataLoadThread extends Thread {
		private final PowerListActivity activity;

		DataLoadThread(PowerListActivity activity) {
			this.activity = activity;
		}

		@Override
		public void run() {
			// Runs off the main thread; the list travels as the message object, and only the
			// handler stores it in mList.
			activity.batteryState = new BatteryState(activity.getApplicationContext(), 0, activity.phoneStateHelper);
			activity.batteryState.setMinPercentOfTotal(0.01);
			activity.mHandler.obtainMessage(0, activity.batteryState.getBatteryStats()).sendToTarget();
		}
	}

	/** Shows the loaded list and closes the wait dialog. */
	static class PowerListHandler extends Handler {
		private final PowerListActivity activity;

		PowerListHandler(PowerListActivity activity) {
			this.activity = activity;
		}

		@Override
		public void handleMessage(Message msg) {
			// Replaces the whole list, then notifies the adapter so getCount picks up the new
			// size.
			activity.mList = (List) msg.obj;
			activity.powerListAdapter.notifyDataSetChanged();
			if (activity.progressDialog != null) {
				activity.progressDialog.dismiss();
			}
		}
	}

	/** One row a consumer: icon, name, share and bar; hardware gets its label and icon by type. */
	static class PowerListAdapter extends BaseAdapter {
		/**
		 * Indexed by the ordinal of the sipper's drain type, so row order must follow that enum's
		 * declaration order; the all-zero row keeps the sipper's own name and icon.
		 */
		private static final int[][] HARDWARE = {
				{R.string.power_idle, R.drawable.ic_settings_phone_idle},
				{R.string.power_cell, R.drawable.ic_settings_cell_standby},
				{R.string.power_phone, R.drawable.ic_settings_voice_calls},
				{R.string.wifi, R.drawable.ic_settings_wifi},
				{R.string.bluetooth, R.drawable.ic_settings_bluetooth},
				{R.string.power_screen, R.drawable.ic_settings_display},
				{0, 0},
				{R.string.process_kernel_label, R.drawable.ic_power_system},
				{R.string.process_mediaserver_label, R.drawable.ic_power_system}};
		private final PowerListActivity activity;

		PowerListAdapter(PowerListActivity activity) {
			this.activity = activity;
		}

		public int getCount() {
			return activity.mList == null ? 0 : activity.mList.size();
		}

		public Object getItem(int position) {
			return activity.mList.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView != null ? convertView
					: LayoutInflater.from(activity).inflate(R.layout.battery_list_item, parent, false);
			BatterySipper sipper = (BatterySipper) getItem(position);
			String name = sipper.getName();
			Drawable icon = sipper.getIcon();
			int[] hardware = HARDWARE[sipper.getDrainType().ordinal()];
			// Hardware labels and icons apply only when the sipper has no name of its own.
			if (name == null && hardware[0] != 0) {
				name = activity.getString(hardware[0]);
				icon = activity.getResources().getDrawable(hardware[1]);
			}
			((ImageView) view.findViewById(R.id.appIcon)).setImageDrawable(icon);
			((TextView) view.findViewById(R.id.appName)).setText(name);
			((TextView) view.findViewById(R.id.txtProgress)).setText(activity.format(sipper.getPercentOfTotal()));
			((ProgressBar) view.findViewById(R.id.progress)).setProgress((int) sipper.getPercentOfTotal());
			return view;
		}
	}

	/** An app's row opens the app's system info. */
	static class ItemClickListener implements AdapterView.OnItemClickListener {
		private final PowerListActivity activity;

		ItemClickListener(PowerListActivity activity) {
			this.activity = activity;
		}

		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			BatterySipper sipper = (BatterySipper) activity.mList.get(position);
			// Rows without a package name do nothing when tapped.
			if (sipper.getPackageName() != null) {
				activity.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
						Uri.fromParts("package", sipper.getPackageName(), null)));
			}
		}
	}

	static class BackClickListener implements View.OnClickListener {
		private final PowerListActivity activity;

		BackClickListener(PowerListActivity activity) {
			this.activity = activity;
		}

		public void onClick(View v) {
			activity.finish();
		}
	}
}
