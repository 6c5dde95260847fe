/*
 * Shows a title-less waiting screen with a frame animation, then finishes itself. The "theme_blue"
 * extra picks one of two backgrounds and the "action" extra picks the enter or exit hint. A
 * Handler posted in onCreate closes the screen, and onDestroy stops the animation started in
 * onCreate.
 */
package com.syvovio.powersaving.view;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syvovio.powersaving.R;

public class DialogActivity extends Activity{
	private AnimationDrawable animationDrawable;
	private RelativeLayout mDlgLayout; 
	private ImageView imageView;
	private TextView mTipsView;
	ProgressDialog mProgressDialog = null;
  
	@Override  
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.final_layout);
		mDlgLayout = (RelativeLayout)this.findViewById(R.id.final_dlg_lay);
		imageView = (ImageView)this.findViewById(R.id.final_image);
		mTipsView = (TextView)this.findViewById(R.id.update);
		imageView.setBackgroundResource(R.anim.final_animation);
		// When the extra is missing, the blue background is used.
		boolean IsBlue = getIntent().getBooleanExtra("theme_blue", true);
		if(IsBlue){
			mDlgLayout.setBackgroundResource(R.drawable.extrembluestyle);
		}else{
			mDlgLayout.setBackgroundResource(R.drawable.lowestbackground);
		}
		String action = getIntent().getStringExtra("action");
		// Action values other than "enter" and "exit" leave the layout's own text.
		if(action.equals("enter")){
			mTipsView.setText(getResources().getString(R.string.wait_hint));
		}else if(action.equals("exit")){
			mTipsView.setText(getResources().getString(R.string.wait_exit));
		}
		// The final_animation resource set as the background is taken back as an AnimationDrawable
		// so it can be started.
		animationDrawable = (AnimationDrawable)imageView.getBackground();
		animationDrawable.start();
		// close the dialog automatically after three seconds
		new Handler().postDelayed(new Runnable(){
            public void run() {
                finish();
        }
		}, 3000);
	}
  
	@Override
	protected void onDestroy(){
		super.onDestroy();
		// Stops the animation started in onCreate when the activity is destroyed.
		animationDrawable.stop(); 
	}
          
}
