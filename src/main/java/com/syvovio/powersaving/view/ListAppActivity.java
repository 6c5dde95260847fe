package com.syvovio.powersaving.view;

import android.app.ActionBar;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.syvovio.powersaving.R;
import com.syvovio.powersaving.util.AppInfo;
import com.syvovio.powersaving.util.FinalModeUtil;

import java.util.HashMap;
import java.util.List;

/**
 * Picks one app for the slot girditem, which is stored as the SYSTEMAPP row with that _id.
 */
public class ListAppActivity extends Activity {

	private ListView listview = null;
	private BrowseApplicationInfoAdapter browseAppAdapter = null;
	private FinalModeUtil mFinalUtil;
	private int girditem;
	private static final Uri CONTENT_URI = Uri.parse("content://com.syvovio.powersaving.SystemAppProvider/SYSTEMAPP");

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		/** 自定义ActionBar标题栏 */
		ActionBar actionbar = getActionBar();
		if (actionbar != null) {
			actionbar.setDisplayShowCustomEnabled(true);
			View title = getLayoutInflater().inflate(R.layout.title, null);
			ActionBar.LayoutParams lp = new ActionBar.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			actionbar.setCustomView(title, lp);
			TextView textview = (TextView) findViewById(R.id.title_text);
			textview.setText(R.string.title_syslist);
			LinearLayout titlebar = (LinearLayout) findViewById(R.id.set_back);
			titlebar.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View arg0) {
					ListAppActivity.this.finish();
				}
			});
		}
		setContentView(R.layout.browse_app_list);
		listview = (ListView) findViewById(R.id.listviewApp);
		// girditem stays -1 when the extra is missing, and the query then uses "_id=-1".
		if (getIntent() != null) {
			girditem = getIntent().getIntExtra("girditem", -1);
		}
		mFinalUtil = new FinalModeUtil(this);
		browseAppAdapter = new BrowseApplicationInfoAdapter(this, FinalModeUtil.mlistAppInfotem, girditem);
		listview.setAdapter(browseAppAdapter);
	}

	/**
	 * Single selection: the checked row is the one whose label equals appLable, and "false" means
	 * none is selected. Labels are compared, not package names.
	 */
	public class BrowseApplicationInfoAdapter extends BaseAdapter {

		private List<AppInfo> mlistAppInfo = null;
		private LayoutInflater infater = null;
		private Context mContext = null;
		public HashMap<String, Object> appEntryLabel, appEntryIcon;
		private ContentResolver contentResolver;
		private String appLable;

		public BrowseApplicationInfoAdapter(Context context, List<AppInfo> apps, final int girditem) {
			// This writes the outer field, so canselSel and addSel update the same row.
			ListAppActivity.this.girditem = girditem;
			infater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			mlistAppInfo = apps;
			mContext = context;
			contentResolver = getContentResolver();
			// Runs on the calling thread and reads column index 2 of the first matching row, so it
			// depends on the provider's column order.
			Cursor cr = contentResolver.query(CONTENT_URI, null, "_id="
					+ ListAppActivity.this.girditem, null, null);
			cr.moveToFirst();
			appLable = cr.getString(2);
			cr.close();
		}

		@Override
		public int getCount() {
			return mlistAppInfo.size();
		}

		@Override
		public Object getItem(int position) {
			return mlistAppInfo.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertview, final ViewGroup parent) {
			final AppInfo appInfo = (AppInfo) getItem(position);
			ViewHolder holder;
			if (convertview == null || convertview.getTag() == null) {
				convertview = (View) infater.inflate(R.layout.browse_app_item, null);
				holder = new ViewHolder(convertview);
				convertview.setTag(holder);
			} else {
				holder = (ViewHolder) convertview.getTag();
			}
			holder.appIcon.setImageDrawable(appInfo.getIcon());
			holder.tvAppLabel.setText(appInfo.getAppLabel());
			holder.tvPkgName.setText(appInfo.getPkgName());
			// The checked state is set on every bind because rows are recycled.
			if (appLable.equals(appInfo.getAppLabel())) {
				holder.tvCkBox.setChecked(true);
			} else {
				holder.tvCkBox.setChecked(false);
			}
			/********CheckBox *****************/
			holder.tvCkBox.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// Clicking the selected app clears the slot, and clicking any other app
					// selects it. appLable changes at once, before the background write finishes.
					if (appLable.equals(appInfo.getAppLabel())) {
						((CompoundButton) v).setChecked(false);
						appLable = "false";
						canselSel();
					} else {
						((CompoundButton) v).setChecked(true);
						addSel(appInfo);
						appLable = appInfo.getAppLabel();
					}
					// Redraws the list so the previously checked row loses its check.
					notifyDataSetChanged();
				}
			});
			/********Item *****************/
			holder.itemLayout.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// v is itemLayout, so the CheckBox is looked up inside the row.
					CheckBox tvCkBox = (CheckBox) v.findViewById(R.id.tvCkBox);
					if (appLable.equals(appInfo.getAppLabel())) {
						tvCkBox.setChecked(false);
						appLable = "false";
						canselSel();
					} else {
						tvCkBox.setChecked(true);
						addSel(appInfo);
						appLable = appInfo.getAppLabel();
					}
					notifyDataSetChanged();
				}
			});
			
			return convertview;
		}

		
		
		/**
		 * Resets the slot to the placeholder icon, package "add" and label; ACTIVITYNAME is left
		 * unchanged.
		 */
		public void canselSel(){
			// Both writes go through one serial executor, so they reach the row in tap order.
			AsyncTask.SERIAL_EXECUTOR.execute(new Runnable() {
				@Override
				public void run() {
					ContentValues ct = new ContentValues();
					ct.put("APPICON", mFinalUtil.drawableToByte(mContext.getResources().getDrawable(R.drawable.adddef)));
					ct.put("PKGNAME", "add");
					ct.put("APPLABLE",mContext.getResources().getString(R.string.add));
					contentResolver.update(CONTENT_URI, ct, "_id=" + girditem, null);
				}
			});
		}
		
		
		/**
		 * drawableToByte turns the icon into bytes for APPICON, and the update runs on the serial
		 * executor.
		 */
		public void addSel(final AppInfo appInfo){
			AsyncTask.SERIAL_EXECUTOR.execute(new Runnable() {
				@Override
				public void run() {
					ContentValues cv = new ContentValues();
					cv.put("APPLABLE", appInfo.getAppLabel());
					cv.put("PKGNAME", appInfo.getPkgName());
					cv.put("APPICON",mFinalUtil.drawableToByte(appInfo.getIcon()));
					cv.put("ACTIVITYNAME", appInfo.getActivityName());
					contentResolver.update(CONTENT_URI, cv, "_id=" + girditem, null);
				}
			});
		}
	}

	public class ViewHolder{
		TextView tvAppLabel, tvPkgName;
		ImageView appIcon;
		LinearLayout itemLayout;
		CheckBox tvCkBox;

		public ViewHolder(View view) {
			itemLayout = (LinearLayout) view.findViewById(R.id.finalApp);
			appIcon = (ImageView) view.findViewById(R.id.imgApp);
			tvAppLabel = (TextView) view.findViewById(R.id.tvAppLabel);
			tvPkgName = (TextView) view.findViewById(R.id.tvPkgName);
			tvCkBox = (CheckBox) view.findViewById(R.id.tvCkBox);
		}
	}

}
