/*
 * Shows a title-less waiting screen with a frame animation and a message picked by the "action"
 * extra, "enter" or "exit", then closes itself three seconds later. onCreate starts the animation
 * and posts a DelayedFinishTask on a Handler. Its finish call leads to onDestroy, which stops the
 * animation.
 */
package com.syvovio.powersaving;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

public class DialogActivity extends Activity {
	private ImageView finalImage;
	private AnimationDrawable animation;
	private TextView updateText;
	ProgressDialog progressDialog = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.final_layout);
		finalImage = (ImageView) findViewById(R.id.final_image);
		updateText = (TextView) findViewById(R.id.update);
		finalImage.setBackgroundResource(R.anim.final_animation);
		String action = getIntent().getStringExtra("action");
		// A missing extra leaves action null and this call throws. A value other than "enter" or
		// "exit" keeps the layout's own text.
		if (action.equals("enter")) {
			updateText.setText(getResources().getString(R.string.wait_hint));
		}else if (action.equals("exit")) {
			updateText.setText(getResources().getString(R.string.wait_exit));
		}
		// The background must first be set from the animation resource for this cast to yield an
		// AnimationDrawable.
		animation = (AnimationDrawable) finalImage.getBackground();
		animation.start();
		new Handler().postDelayed(new DelayedFinishTask(this), 3000);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		animation.stop();
	}

	static class DelayedFinishTask implements Runnable {
		private final DialogActivity activity;

		DelayedFinishTask(DialogActivity activity) {
			this.activity = activity;
		}

		public void run() {
			activity.finish();
		}
	}
}
