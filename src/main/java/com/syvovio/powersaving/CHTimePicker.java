/*
 * Vertical layout that pairs a title TextView with a 24-hour TimerPickerView and copies the picked
 * time into the public fields mHour and mMin. The constructor seeds those fields from the current
 * clock; initView then builds both children, adds them and adjusts their layout params. The
 * picker's listener updates the fields and sets sliper on each change. Callers read the fields or
 * fetch the picker with getTimePicker, and setTimePickerTitle replaces the default title.
 */
package com.syvovio.powersaving;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syvovio.powersaving.view.TimerPickerView;

import java.util.Calendar;
import java.util.TimeZone;

// 继承LinearLayout控件 
public class CHTimePicker extends LinearLayout { 
// 标题 
private TextView tptl; 
// 设置时间 
private TimerPickerView chtp; 
// 当前小时 
public int mHour = -1; 
// 当前分钟 
public int mMin = -1; 
// 是否点击过 
public boolean sliper=false; 

public  CHTimePicker(Context context, AttributeSet attrs) { 
super(context, attrs); 
// 获取系统当前时间 
Calendar calendar = Calendar.getInstance(); 
// The seed time uses a fixed GMT+8 zone, not the device default.
calendar.setTimeZone(TimeZone.getTimeZone("GMT+8")); 
// Both fields start at -1, so this check passes on every construction.
if(this.mHour==-1 && this.mMin==-1){ 
mHour=calendar.get(Calendar.HOUR_OF_DAY); 
mMin=calendar.get(Calendar.MINUTE); 
} 
initView(context); 
} 
public void initView(Context context){ 
// 文本提示对象 
tptl= new TextView(context); 
// 时间设置对象 
chtp= new TimerPickerView(context); 
// 设置焦点为可点 
this.setFocusable(true); 
// 排列方式为垂直排列 
this.setOrientation(LinearLayout.VERTICAL); 
// 设置标题居中 
tptl.setGravity(Gravity.CENTER); 
// 设置标题 
tptl.setText("Start Time"); 
// 设置文本颜色 
tptl.setTextColor(getResources().getColor(R.color.textColor_green));
tptl.setPadding(0, 0, 0, 0);
chtp.setPadding(0, 0, 0, 0);
// 设置是可以点击 
chtp.setClickable(true); 
// 设置时间显示为24小时 
chtp.setIs24HourView(true); 
// 添加文本提示语 
this.addView(tptl); 
// 添加时间设置 
this.addView(chtp); 
// 设置控件的宽度和高度(文本提示) 
LinearLayout.LayoutParams lptptl =(LinearLayout.LayoutParams)tptl.getLayoutParams(); 
lptptl.setMargins(0, 0, 0, 0); 
// Fixes the title height at 60 pixels, since layout params are in px.
lptptl.height=60; 
tptl.setLayoutParams(lptptl); 
LinearLayout.LayoutParams  lpchtp =(LinearLayout.LayoutParams)chtp.getLayoutParams(); 
lpchtp.setMargins(0, 0, 0, 0); 
chtp.setLayoutParams(lpchtp); 
// 对时间设置监听 
chtp.setOnTimeChangedListener(new TimerPickerView.OnTimeChangedListener(){ 
@Override 
public void onTimeChanged(TimerPickerView view, int hourOfDay,int minute) { 
mHour=hourOfDay; 
mMin=minute; 
// Only this listener sets sliper, so it shows whether the picker reported a change after
// construction.
sliper=true; 
} 

}); 


} 
/** 
* 设置标题
* */ 
public void setTimePickerTitle(int resid){ 
tptl.setText(resid); 
// Setting a title also switches the text color from textColor_green to the YunOS_green resource.
tptl.setTextColor(getResources().getColor(R.color.YunOS_green)); 
} 
/** 
* 获取时间设置控件的对象 
* */ 
public  TimerPickerView getTimePicker(){ 
return chtp; 
} 
}
