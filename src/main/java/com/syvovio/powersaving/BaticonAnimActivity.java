/*
 * Shows the running apps as a grid of icons, cleans them on a worker thread and flies each
 * unprotected icon off the top of the screen, then closes. onCreate sets up the views, the list of
 * protected packages and the battery client, and hands the battery client the handler. The
 * handler's stage-5 message turns recent tasks into iconList, fills the grid, starts the clean and
 * queues one stage-4 message per icon plus a closing stage-2 message. Each stage-4 message
 * animates a copy of one cell's icon over rootView. The screen finishes only after both the
 * clean's stage-6 message and stage 2 have arrived, in either order.
 */
package com.syvovio.powersaving;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class BaticonAnimActivity extends Activity {
	GridView appGrid;
	ArrayList iconList;
	OneShotSaving powerConfig;
	Context mContext;
	public ImageView flyingIcon;
	public int index;
	private static final int stageOne = 1;
	private static final int stageTwo = 2;
	private static final int stageThree = 3;
	private static final int stageFour = 4;
	private static final int stageFive = 5;
	private static final int stageSix = 6;
	public int pendingCount;
	public TextView clearButton;
	private Set seenPackages = new HashSet();
	public FrameLayout rootView;
	/**
	 * Points at OneShotSaving.mNotForceStop, the same list and not a copy. A running app whose
	 * package is in it is marked locked and stays in the grid.
	 */
	public ArrayList lockedPackages = null;
	/**
	 * Rebuilt by each collectRunningApps call. It holds the running protected packages and, when
	 * set, extraPackage, and it decides both the sort order and which cells get the lock.
	 */
	public ArrayList selectedPackages;
	private TextUtils.SimpleStringSplitter colonSplitter = new TextUtils.SimpleStringSplitter(
			':');
	/**
	 * When not empty, this is added to selectedPackages once for every app collected.
	 */
	String extraPackage = "";
	public int animIndex;
	public BaseAdapter appAdapter = null;
	BatteryClient modeManager;
	private PowerConsumptionControl consumptionControl;
	Handler handler;
	private boolean isLocked = false; // 锁屏标志
	List recentTasks;
	/**
	 * Set by the first stage-5 message so that later ones are ignored.
	 */
	boolean animStarted = false;
	/**
	 * Set by stage 2. Together with the handler's cleaned flag it gates finish().
	 */
	boolean animDone = false;

	public BaticonAnimActivity() {
		pendingCount = 0;
		selectedPackages = null;
		recentTasks = null;
		iconList = null;
		handler = new ActivityHandler(this);
	}

	/**
	 * Returns the source's screen position minus the target's, x first. For example, a source at
	 * (200, 900) and a target at (0, 0) give {200, 900}. animateIcon uses it as the start of the
	 * flight so the copy begins over the grid cell.
	 */
	private int[] offsetBetween(ImageView source, ImageView target) {
		int[] sourceLocOnScreen = new int[2];
		int[] targetLcoOnScreen = new int[2];
		source.getLocationOnScreen(sourceLocOnScreen);
		target.getLocationOnScreen(targetLcoOnScreen);
		return new int[] {
				(sourceLocOnScreen[0] - targetLcoOnScreen[0]),
				(sourceLocOnScreen[1] - targetLcoOnScreen[1]) };
	}

	/**
	 * Queues one stage-4 message per icon, with its list position in arg1, 100 ms apart starting
	 * at 1000 ms. For three icons they fire at 1000, 1100 and 1200 ms, and stage 2 fires at 1700
	 * ms. With no icons, lastDelay stays 0 and stage 2 fires at 500 ms.
	 */
	final void scheduleAnimations() {
		int lastDelay = 0;
		animIndex = 0;
		for (animIndex = 0; animIndex < iconList.size(); animIndex++) {
			Message msg = handler.obtainMessage();
			msg.what = stageFour;
			msg.arg1 = animIndex;
			msg.arg2 = -1;
			handler.sendMessageDelayed(msg, 1000 + (100 * animIndex));
			lastDelay = 1000 + (100 * animIndex);
		}
		// the closing message follows the last icon message by 500 ms
		handler.sendEmptyMessageDelayed(stageTwo, lastDelay + 500);
	}

	/**
	 * For an unlocked cell, the copy moves 1500 pixels up, shrinks to a tenth about its centre and
	 * turns 720 degrees over 3 seconds, while the cell's own icon is hidden. A locked cell's copy
	 * is still added to rootView but stays invisible and still. A null view, meaning the cell is
	 * off screen, is ignored.
	 */
	final void animateIcon(View aView) {
		if (aView == null)
			return;
		flyingIcon = new ImageView(this
				.getBaseContext());
		ImageView anImageView = ((ImageView) aView
				.findViewById(R.id.imageone));
		ImageView view = ((ImageView) aView.findViewById(R.id.lock));
		Boolean locked = ((AppViewHolder) aView.getTag()).locked;
		anImageView.setVisibility(View.VISIBLE);
		flyingIcon.setVisibility(View.INVISIBLE);
		int iconWidth = anImageView.getLayoutParams().width;
		int iconHeight = anImageView.getLayoutParams().height;
		Drawable icon = anImageView.getDrawable();
		flyingIcon.setImageDrawable(icon);
		// The copy takes the icon's layout width and height. AnimEndListener later hides every
		// rootView child after the first.
		rootView.addView(flyingIcon, iconWidth, iconHeight);
		AnimationSet animationSet = new AnimationSet(true);
		animationSet.setDuration(3000);

		// The offset is measured right after addView, against the copy's position in rootView.
		int[] offset = offsetBetween(anImageView, flyingIcon);
		if (!locked) {
			TranslateAnimation translateAnimation = new TranslateAnimation(
					offset[0], offset[0], offset[1],
					offset[1] - 1500);
			translateAnimation.setDuration(3000);
			animationSet.addAnimation(translateAnimation);
			ScaleAnimation scaleAnimation = new ScaleAnimation(1.0f, 0.1f, 1.0f,
					0.1f, Animation.RELATIVE_TO_SELF, 0.5f,
					Animation.RELATIVE_TO_SELF, 0.5f);
			scaleAnimation.setDuration(3000);
			animationSet.addAnimation(scaleAnimation);
			RotateAnimation rotateAnimation = new RotateAnimation(0f, 720f,
					Animation.RELATIVE_TO_SELF, 0.5f,
					Animation.RELATIVE_TO_SELF, 0.5f);
			rotateAnimation.setDuration(3000);
			animationSet.addAnimation(rotateAnimation);
			// A decelerate factor of 3 makes the flight start fast and slow sharply near its end.
			animationSet.setInterpolator(new DecelerateInterpolator(3f));

			anImageView.setVisibility(View.INVISIBLE);
			flyingIcon.setVisibility(View.VISIBLE);
			flyingIcon.startAnimation(animationSet);
			flyingIcon.setTag(animationSet);
			animationSet.setAnimationListener(new AnimEndListener(
					this));
		}
	}

	/**
	 * Picks the column count from the icon count. Under 13 icons gives 4 columns, and each further
	 * band of three adds one, up to 9 columns at 25 or more. For example, 14 icons give 5 columns.
	 * The spacing drops from 30 to 25 from 22 icons on, and a count below 1 leaves the grid
	 * unchanged.
	 */
	public void setGridColumns(int i) {
		if (i < 1) {
		} else {
			if (i < 13) {
				this.appGrid.setNumColumns(4);
				this.appGrid.setHorizontalSpacing(30);
			} else if (i < 16) {
				this.appGrid.setNumColumns(5);
				this.appGrid.setHorizontalSpacing(30);
			} else if (i < 19) {
				this.appGrid.setNumColumns(6);
				this.appGrid.setHorizontalSpacing(30);
			} else if (i < 22) {
				this.appGrid.setNumColumns(7);
				this.appGrid.setHorizontalSpacing(30);
			} else if (i < 25) {
				this.appGrid.setNumColumns(8);
				this.appGrid.setHorizontalSpacing(25);
			} else {
				this.appGrid.setNumColumns(9);
				this.appGrid.setHorizontalSpacing(25);
			}
			this.appGrid.invalidate();
		}
	}

	/**
	 * Builds the AppItems from recentTasks and refills selectedPackages along the way, skipping
	 * the home screen, tasks that no longer resolve and this app. recentTasks and lockedPackages
	 * must be set before the call.
	 */
	public ArrayList collectRunningApps() {
		selectedPackages = new ArrayList();
		ArrayList runningApps = new ArrayList();
		Context context = getBaseContext();
		PackageManager pm = context.getPackageManager();
		ActivityManager activityManager = ((ActivityManager) context
				.getSystemService(ACTIVITY_SERVICE));
		Intent homeIntent = new Intent(Intent.ACTION_MAIN)
				.addCategory(Intent.CATEGORY_HOME);
		ActivityInfo homeInfo = homeIntent.resolveActivityInfo(
				pm, 0);

		int taskCount = recentTasks.size();
		for (int index = 0; index < taskCount; index++) {
			ActivityManager.RecentTaskInfo taskInfo = (ActivityManager.RecentTaskInfo) recentTasks
					.get(index);
			// When origActivity is set, it replaces the base intent's component, so the resolve
			// targets the activity that started the task.
			Intent taskIntent = new Intent(taskInfo.baseIntent);
			if (taskInfo.origActivity != null) {
				taskIntent.setComponent(taskInfo.origActivity);
			}
			// A task is skipped when its package or its class name matches the home activity's.
			if ((homeInfo != null)
					&& ((homeInfo.packageName
							.equals(taskIntent.getComponent()
									.getPackageName())
							| homeInfo.name.equals(taskIntent
									.getComponent().getClassName())))) {
			} else {
				ResolveInfo resolveInfo = pm
						.resolveActivity(taskIntent, 0);
				// Excludes tasks that no longer resolve and this app's own package; the comparison
				// ignores case.
				if (resolveInfo == null || "com.syvovio.powersaving"
						.equalsIgnoreCase(resolveInfo.activityInfo.packageName)) {
				} else {
					AppItem anAppItem = new AppItem(this);
					anAppItem.drawable = resolveInfo.activityInfo
							.loadIcon(pm);
					anAppItem.name = resolveInfo.activityInfo.packageName;
					runningApps.add(anAppItem);
					if (lockedPackages.contains(anAppItem.name))
						selectedPackages.add(anAppItem.name);
					if (!"".equalsIgnoreCase(extraPackage))
						selectedPackages.add(extraPackage);
				}
			}
		}

		// The sort runs after the loop because the comparator reads selectedPackages.
		// Collections.sort is stable, so protected apps end up last.
		Collections.sort(runningApps, new AppListComparator(this));
		return runningApps;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		KeyguardManager km = (KeyguardManager) this
				.getSystemService(Context.KEYGUARD_SERVICE);
		// An activity started over the keyguard, or when the saved FINAL MODE is 1, finishes
		// without a layout or battery client, so no stage ever runs.
		isLocked = km.inKeyguardRestrictedInputMode();
		SharedPreferences prefs = getSharedPreferences("pwrsav", Context.MODE_PRIVATE);
		int mySetMode = prefs.getInt("FINAL MODE", -1);
		if (isLocked || mySetMode == 1) {
			Log.e("BaticonAnimActivity", "sceen lock");
			finish();
		}else{
		// requestWindowFeature must come before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.baticon_anim_layout);
		this.appGrid = (GridView) findViewById(R.id.app_icon_list);
		this.appGrid.setFocusable(false);
		this.rootView = ((FrameLayout) findViewById(R.id.root_view));
		this.clearButton = ((TextView) findViewById(R.id.clear));
		mContext = getBaseContext();
		powerConfig = new OneShotSaving(mContext);
		consumptionControl = new PowerConsumptionControl();
		// mNotForceStop is read only after initNotStopApp has filled it.
		powerConfig.initNotStopApp(mContext);
		lockedPackages = OneShotSaving.mNotForceStop;
		modeManager = BatteryClient.getInstance(mContext, handler);
		this.appGrid.invalidate();
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (!isLocked) {
			if (consumptionControl != null)
				consumptionControl.checkBatteryAlarm(this);
			Log.e("BaticonAnimActivity", "onDestroy");
		}
	}

	/** A running app shown in the grid. */
	static class AppItem {
		Drawable drawable;
		String name;

		AppItem(BaticonAnimActivity activity) {
		}
	}

	/** Apps that stay (protected) sort after the ones that fly away; the order is otherwise kept. */
	static class AppListComparator implements Comparator<Object> {
		private final BaticonAnimActivity activity;

		AppListComparator(BaticonAnimActivity activity) {
			this.activity = activity;
		}

		/**
		 * Returns 1 when only left is protected, -1 when only right is, and 0 otherwise. For
		 * example, a locked left item and a free right item give 1, so the locked app moves after
		 * the free one.
		 */
		public int compare(Object left, Object right) {
			boolean leftLocked = activity.selectedPackages.contains(((AppItem) left).name);
			boolean rightLocked = activity.selectedPackages.contains(((AppItem) right).name);
			return leftLocked == rightLocked ? 0 : (leftLocked ? 1 : -1);
		}
	}

	/** A grid cell: the app's icon and, for a protected app, the lock. */
	static class AppViewHolder {
		ImageView icon;
		ImageView lock;
		/**
		 * Read by animateIcon through the cell's tag to decide whether the icon flies.
		 */
		Boolean locked;
	}

	/** Hides the flown copies once a flight ends, so only the grid stays. */
	static class AnimEndListener implements Animation.AnimationListener {
		private final BaticonAnimActivity activity;

		AnimEndListener(BaticonAnimActivity activity) {
			this.activity = activity;
		}

		public void onAnimationStart(Animation animation) {
		}

		public void onAnimationRepeat(Animation animation) {
		}

		public void onAnimationEnd(Animation animation) {
			// The loop starts at index 1, so rootView's first child stays visible. When any one
			// flight ends, every copy added since is hidden.
			for (int i = 1; i < activity.rootView.getChildCount(); i++) {
				activity.rootView.getChildAt(i).setVisibility(View.GONE);
			}
		}
	}

	/**
	 * The stages: 5, the battery service is there: the running apps fill the grid, cleaning
	 * starts off the main thread and the flights are queued; 4, one icon flies; 6, cleaning is
	 * done; 2, the flights are done. The screen closes with the completion toast once both are.
	 */
	static class ActivityHandler extends Handler {
		private final BaticonAnimActivity activity;
		/**
		 * Set when the worker thread reports stage 6. finishWhenDone needs both this flag and
		 * animDone.
		 */
		private boolean cleaned;

		ActivityHandler(BaticonAnimActivity activity) {
			this.activity = activity;
		}

		@Override
		public void handleMessage(Message msg) {
			final BaticonAnimActivity a = activity;
			switch (msg.what) {
			case stageFive:
				if (a.animStarted) {
					return;
				}
				a.animStarted = true;
				a.recentTasks = a.modeManager.getRecentTasks();
				// A null task list becomes an empty one, so collectRunningApps can still run and
				// the empty-grid branch follows.
				if (a.recentTasks == null) {
					a.recentTasks = new ArrayList();
				}
				a.iconList = a.collectRunningApps();
				if (a.iconList.isEmpty()) {
					// With no apps to show, the clear label replaces the grid.
					a.clearButton.setVisibility(View.VISIBLE);
					a.appGrid.setVisibility(View.GONE);
				} else {
					a.setGridColumns(a.iconList.size());
					a.appAdapter = new IconAdapter(a);
					a.appGrid.setAdapter(a.appAdapter);
				}
				new Thread() {
					@Override
					public void run() {
						// A failed clean still ends the screen.
						try {
							a.powerConfig.doCleanJob("", true, a.modeManager);
							a.modeManager.deleteCacheFiles(a.powerConfig.getNotDelCacheList(a.mContext, "", true));
							a.powerConfig.cleanRecentTasks(a.recentTasks, "", true, a.modeManager);
						} catch (RuntimeException e) {
							e.printStackTrace();
						}
						// sendEmptyMessage delivers on this handler's thread, so cleaned is only
						// ever touched there and not on the worker thread.
						sendEmptyMessage(stageSix);
					}
				}.start();
				// The flights are queued right after the thread starts, so the animation and the
				// clean overlap.
				a.scheduleAnimations();
				break;
			case stageFour:
				// arg1 is a list position. Subtracting the first visible position gives the
				// on-screen child index, and getChildAt returns null for a cell outside the
				// visible range.
				a.animateIcon(a.appGrid.getChildAt(msg.arg1 - a.appGrid.getFirstVisiblePosition()));
				break;
			case stageSix:
				cleaned = true;
				finishWhenDone();
				break;
			case stageTwo:
				a.animDone = true;
				// The toast shows when the flights end, even if the clean is still running.
				Toast.makeText(a, a.getString(R.string.extend_complete), Toast.LENGTH_LONG).show();
				finishWhenDone();
				break;
			default:
				break;
			}
		}

		private void finishWhenDone() {
			if (cleaned && activity.animDone) {
				activity.finish();
			}
		}
	}

	/** The grid of running apps; protected ones carry the lock and stay. */
	static class IconAdapter extends BaseAdapter {
		private final BaticonAnimActivity activity;

		IconAdapter(BaticonAnimActivity activity) {
			this.activity = activity;
		}

		public int getCount() {
			return activity.iconList.size();
		}

		public Object getItem(int position) {
			return activity.iconList.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			AppItem item = (AppItem) getItem(position);
			// A new cell is inflated every time and convertView is ignored. The holder goes into
			// the tag so animateIcon can read locked.
			View view = LayoutInflater.from(activity).inflate(R.layout.icon_fly_item, parent, false);
			AppViewHolder holder = new AppViewHolder();
			holder.icon = (ImageView) view.findViewById(R.id.imageone);
			holder.lock = (ImageView) view.findViewById(R.id.lock);
			holder.locked = activity.selectedPackages.contains(item.name);
			holder.icon.setImageDrawable(item.drawable);
			if (holder.locked) {
				holder.lock.setImageResource(R.drawable.lock);
			}
			view.setTag(holder);
			return view;
		}
	}
}
