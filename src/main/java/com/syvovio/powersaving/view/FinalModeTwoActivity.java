package com.syvovio.powersaving.view;

import android.os.Bundle;

import com.syvovio.powersaving.R;

/**
 * The blue skin of the extreme-saving screen: FinalModeActivity's jobs drawn from
 * lowest_power_saving_two. It keeps its own instance, so callers can tell the two skins apart.
 */
public class FinalModeTwoActivity extends FinalModeActivity {
    public static FinalModeTwoActivity instance = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FinalModeActivity.instance = null;
        instance = this;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        instance = null;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.lowest_power_saving_two;
    }
}
