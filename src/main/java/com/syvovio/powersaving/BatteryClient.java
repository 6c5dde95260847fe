/*
 * Process-wide singleton that binds to a remote IBatteryService and wraps each remote call so that
 * a failure yields a fallback value instead of an exception. The constructor sends a start
 * broadcast, asks PowerConsumptionControl which package to bind to, and binds. onServiceConnected
 * stores the proxy, starts a timer that polls the battery percent and broadcasts a PERCENT intent
 * when it changes, and sends CLEAN_TASK to the caller's Handler. On disconnect the client drops
 * the proxy, stops the timer and binds again. Until the connection arrives iBatteryService is
 * null, so every wrapper falls into its catch and returns its default.
 */
package com.syvovio.powersaving;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.syvovio.batteryaidl.IBatCallback;
import com.syvovio.batteryaidl.IBatteryService;
import com.syvovio.powersaving.util.PowerConsumptionControl;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class BatteryClient {
    private Context mContext;
    private static final String bat = "bat";
    private static final String ai = "teryaidl";
    private static final String cha = "com.syvovio.";
    private final static String TAG = "BatteryClient";
    /**
     * volatile supports the double-checked locking in getInstance, so a thread that reads the
     * field outside the lock sees a fully built instance.
     */
    private static volatile BatteryClient instance = null;
    /**
     * Bind intent whose action is assembled from the three constants above; the constructor sets
     * its package, and the same intent is reused for rebinding.
     */
    private Intent intent = new Intent(cha+bat+ai);
    /**
     * Broadcast that MyTimerTask sends whenever the polled percent changes; the constructor sets
     * its action and package.
     */
    private Intent percentIntent = new Intent();
    private IBatteryService iBatteryService = null;
    /**
     * Last percent read by the timer. It starts at 0, so the first successful poll of a nonzero
     * value triggers one broadcast.
     */
    private int percent = 0;
    /**
     * Receives CLEAN_TASK when the service connects; may be null.
     */
    private Handler mCallbackHandler = null;

    private static final int CLEAN_TASK = 5;
    /**
     * Returned by setNotificationEnabled when the remote call fails.
     */
    private static final int ERROR = 11111;
    private static final float FONT_DEFAULT_ZIZE = 1.0f;
    
    /**
     * Remote callback whose only effect is to relaunch the activity named by package and class;
     * mCounter is only logged.
     */
    private IBatCallback.Stub mBatCallback =  new IBatCallback.Stub() {    
           
            @Override
            public void showResult(String pkgname, String clsname, int mCounter)  
                    throws RemoteException {
                Log.d(TAG, "result : " + mCounter + "reStartActivity();");
                reStartActivity(pkgname, clsname);
            }  
       };  

    class MyTimerTask extends TimerTask {

        @Override
        public void run() {
            // Runs on the Timer's own thread. If the remote call throws, percent keeps its old
            // value, equals pre, and no broadcast is sent.
            int pre = percent;
            try {
                percent = iBatteryService.getBatteryPercent();
            } catch (Exception e) {
                e.printStackTrace();
            }
            if(percent != pre) {
                mContext.sendBroadcast(percentIntent);
            }
        }
    }

    private ServiceConnection serConn = new ServiceConnection() {
        // Kept here so a disconnect can cancel the poller started by the matching connect.
        private Timer mTimer;

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.e(TAG, "AIDLClient.onServiceDisconnected()...");
            if(mTimer != null) {
                mTimer.cancel();
                mTimer = null;
            }
            
            // Once the proxy is cleared, every wrapper returns its fallback until the rebind
            // connects.
            iBatteryService = null;
            
            try {
                Log.e(TAG, "bind service aggin");
                // Rebinding with the same connection lets this object reconnect itself; a failed
                // bind is only logged.
                mContext.bindService(intent, serConn, Context.BIND_AUTO_CREATE);
            } catch (Exception e1) {
                Log.e(TAG, "bindService Exception: " + e1);
            }          
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) { 
            Log.e(TAG, "AIDLClient.onServiceConnected()...");
            iBatteryService = IBatteryService.Stub.asInterface(service);
            mTimer = new Timer();
            // First poll after 1 second, then every 12 seconds.
            mTimer.schedule(new MyTimerTask(), 1000, 12000);
            // Notifies the handler, if one was given, with CLEAN_TASK once the proxy is usable.
            if(mCallbackHandler != null)
                mCallbackHandler.obtainMessage(CLEAN_TASK).sendToTarget();
        }
    };
   
    private BatteryClient(Context context) {
        // The application context keeps the singleton from holding on to an Activity.
        mContext = context.getApplicationContext();

        Intent serviceIntent = new Intent();
        serviceIntent.setAction("com.syvovio.powersaving.START")
        .setPackage("com.syvovio.powersaving");
        // Start broadcast sent to this app's own package before binding.
        mContext.sendBroadcast(serviceIntent);
        try {
            Thread.sleep(0);
        } catch (Exception e) {
            Log.e(TAG, "sleep Exception: " + e);
        }

        percentIntent.setAction("com.syvovio.powersaving.PERCENT")
        .setPackage("com.syvovio.powersaving");
        
        PowerConsumptionControl mPowerConsum = new PowerConsumptionControl();
        // The package to bind comes from PowerConsumptionControl rather than a constant;
        // setPackage makes the intent explicit.
        String aidlPkgName = mPowerConsum.getAidlPkg(mContext);
        Log.e(TAG, "aidlPkgName:" + aidlPkgName);
        intent.setPackage(aidlPkgName);

        try {
            // BIND_AUTO_CREATE starts the remote service if it is not running; the result arrives
            // later in onServiceConnected.
            mContext.bindService(intent, serConn, Context.BIND_AUTO_CREATE);
        } catch (Exception e) {
            Log.e(TAG, "bindService Exception: " + e);
        }
    }

    private void reStartActivity(String pkgname, String clsname) {
        try {
            Intent intent =  new Intent();  
            intent.setClassName(pkgname, clsname);   
            // FLAG_ACTIVITY_NEW_TASK is required because the start comes from the application
            // context, not from an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(intent);    
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
   
   /**
    * Only the first call's context and handler are used. Later callers get the existing instance
    * and, if they pass a handler, receive CLEAN_TASK at once, whether or not the service has
    * connected yet.
    */
   public static BatteryClient getInstance(Context context,Handler CallbackHandler) {
       Log.e(TAG, "getInstance");
       if (instance == null) {
           synchronized (BatteryClient.class) {
               if (instance == null) {
                   Log.e(TAG, "getInstance new");
                   instance = new BatteryClient(context, CallbackHandler);
               } else if (CallbackHandler != null) {
                   CallbackHandler.obtainMessage(CLEAN_TASK).sendToTarget();
               }
           }
       } else if (CallbackHandler != null) {
           CallbackHandler.obtainMessage(CLEAN_TASK).sendToTarget();
       }
       Log.e(TAG,"Application Context:"+context.getApplicationContext());
       return instance;
   }
   
   private BatteryClient(Context context, Handler CallbackHandler) {
       // this(context) runs first, so bindService has already been issued when the handler is
       // stored.
       this(context);
       mCallbackHandler = CallbackHandler;
   }

    /**
     * Splits the ComponentName into package and class for the remote call; any exception,
     * including the null proxy before connection, returns false.
     */
    public boolean setComponentEnabledSetting(ComponentName componentName, int newState, int flags) {    	
    	try {
    		String pkgnameString = componentName.getPackageName();
    		String clsnameString = componentName.getClassName();
    		iBatteryService.setComponentEnabledSetting(pkgnameString, clsnameString, newState, flags);
            Log.i(TAG,"pManager.setComponentEnabledSetting:(" + componentName + ", " + newState + ", " + flags + " );");
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }        	
    }
    
    public boolean setComponentEnabledSettingStatus(String pkgnameString, String clsnameString,int newState,boolean isenable,boolean isfirston) {    	
    	try {
    	    Log.d(TAG, "pManager.setComponentEnabledSettingStatus:(" + pkgnameString + ", " + newState + ");");
            iBatteryService.setComponentEnabledSettingStatus(pkgnameString,clsnameString,newState,isenable,isfirston);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            Log.d(TAG,e.toString());
            return false;
        }        	
    }
    
    public void deleteCacheFiles(List<String> pkgNameList) 
    {
        try {
            Log.e(TAG, "batteryclient.deleteCacheFiles()");
            iBatteryService.deleteCacheFiles(pkgNameList);
        } catch (Exception e) {
            Log.e(TAG, "deleteCacheFiles" + e.toString());
        }
    }
    
    /**
     * Queries the service directly instead of using the timer's cached percent; returns 0 on
     * failure.
     */
    public int getPercent() {    	
    	try {
    		return iBatteryService.getBatteryPercent();
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }        	
    }
    
    public long getLastTime() {
    	try {
            return iBatteryService.getLastTime();
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }  
    }
    
    public String getCpuCurGovernor() {
        try {
                return iBatteryService.getCpuCurGovernor();
        } catch (Exception e) {
            e.printStackTrace();
            // Governor name returned when the call fails.
            return "Powersave";
        }
    }
    
    public boolean writeCpuGovernor(String str) {
        try {
            return iBatteryService.writeCpuGovernor(str);
    } catch (Exception e) {
        e.printStackTrace();
    }
        return false;
    }
    
    public int getNumCores() {
        try {
                return iBatteryService.getNumCores();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // One core is assumed when the call fails.
        return 1;
    }
    
    public String getMaxFreq() {
        try {
                return iBatteryService.getMaxFreq();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Fallback maximum frequency string.
        return "1000000";
    }
    
    public int[] getCpuStatus() {
        try {
                return iBatteryService.getCpuStatus();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A single-element array holding the same fallback value as getMaxFreq.
        return new int[] {1000000};
    }
    
    public void changeAirPlaneMode(boolean enable) {
        try {
                iBatteryService.changeAirPlaneMode(enable);
        } catch (Exception e) {
            Log.e(TAG, "changeAirPlaneMode Exception: " + e);
            e.printStackTrace();
        }
    }
    
    public void disableStatusBar (int status) {
        try {
            Log.e(TAG, "enable StatusBar");
            iBatteryService.disableStatusBar(status);
        } catch (Exception e) {
            Log.e(TAG, "disableStatusBar Exception: " + e);
            e.printStackTrace();
        }
    }

    public void setPowerSaveMode (boolean enable) {
        try {
            iBatteryService.setPowerSaveMode(enable);
        } catch (Exception e) {
            Log.e(TAG, "setPowerSaveMode Exception: " + e);
            e.printStackTrace();
        }
    }
    /**
     * Returns null on failure, so callers must check for it.
     */
    public List<ActivityManager.RecentTaskInfo> getRecentTasks() {
        try {
                return iBatteryService.getRecentTasks();
        } catch (Exception e) {
            Log.e(TAG, "getRecentTasks Exception: " + e);
            e.printStackTrace();
        }
        return null;
    }
    
    public void cancelNotification() {
        try {
                iBatteryService.cancelNotification();
        } catch (Exception e) {
            Log.e(TAG, "cancelNotification Exception: " + e);
            e.printStackTrace();
        }
    } 
    
    public void setNfcEnabled(boolean enable) {
        try {
                iBatteryService.setNfcEnabled(enable);
        } catch (Exception e) {
            Log.e(TAG, "setNfcEnabled: " + e);
            e.printStackTrace();
        }
    }

    public int hasShortcut(String title) {
        try {
                return iBatteryService.hasShortcut(title);
        } catch (Exception e) {
            Log.e(TAG, "hasShortcut: " + e);
            e.printStackTrace();
        }
        return 0;
    }

    public void enableGrayScreen(boolean bEnable) {
        try {
                iBatteryService.enableGrayScreen(bEnable);
        } catch (Exception e) {
            Log.e(TAG, "enableGrayScreen Exception: " + e);
            e.printStackTrace();
        }
    }

    public boolean getGpsStatus() {
        try {
                return iBatteryService.getGpsStatus();
        } catch (Exception e) {
            Log.e(TAG, "getGpsStatus Exception: " + e);
            e.printStackTrace();
        }
        return false;
    }

    public void setGpsStatus(boolean bEnable) {
        try {
                iBatteryService.setGpsStatus(bEnable);
        } catch (Exception e) {
            Log.e(TAG, "setGpsStatus Exception: " + e);
            e.printStackTrace();
        }
    }

    public byte[] getStatistics() {
        try {
                return iBatteryService.getStatistics();
        } catch (Exception e) {
            Log.e(TAG, "getStatistics Exception: " + e);
            e.printStackTrace();
        }
        // Returns null on failure.
        return null;
    }

    public void removeTask(int taskid) {
        try {
            iBatteryService.removeTask(taskid);
         } catch (Exception e) {
            Log.e(TAG, "removeTask Exception: " + e);
            e.printStackTrace();
         }
    }

    public void writeSettingsSecure() {
        try {
                iBatteryService.writeSettingsSecure();
        } catch (Exception e) {
            Log.e(TAG, "writeSettingsSecure: "  + e);
            e.printStackTrace();
        }
    }   

    public String getUsageStatsService() {
        // Stays empty when the call fails.
        String str = "";
        Log.e(TAG, "batteryclient getUsageStatsService()");
        try {
            Log.e(TAG, "getUsageStatsService()");
            str =  iBatteryService.getUsageStatsService();
        } catch (Exception e) {
            Log.e(TAG, "getUsageStatsService: " + e);
            e.printStackTrace();
            Log.e(TAG, "return");
        }
        return str;
    }

    public int setNotificationEnabled(String mPackageName, boolean isDisplay) {
        // Stays ERROR unless the remote call returns a value.
        int successcode = ERROR;
        try {
            successcode = iBatteryService.setNotificationEnabled(mPackageName,isDisplay);
        } catch (Exception e) {
            Log.e(TAG, "setNotificationEnabled: " + e.toString());
            e.printStackTrace();
        }
        return successcode;
    }

    public void setPowerSaveTool (boolean enable) {
        try {
            iBatteryService.setPowerSaveTool(enable);
        } catch (Exception e) {
            Log.e(TAG, "setPowerSaveTool: " + e);
            e.printStackTrace();
        } 
    }
     
    public void setDataEnabled (boolean enable) {
        try {
            iBatteryService.setDataEnabled(enable);
        } catch (Exception e) {
            Log.e(TAG, "setDataEnabled: " + e);
            e.printStackTrace();
        }  
    }
    
    public void trashClean () {
        try {
            iBatteryService.trashClean();
        } catch (Exception e) {
            Log.e(TAG, "trashClean: " + e);
            e.printStackTrace();
        }  
    }

    public void setFontSize(float size) {
        try {
            Log.e(TAG, "kmoss setFontSize");
            iBatteryService.setFontSize(size);
        } catch (Exception e) {
            Log.e(TAG, "kmoss setFontSize e:" + e);
            e.printStackTrace();
        } 
    }
    
    public void forceStopPackage(final String pkgName) {
        try {
            iBatteryService.forceStopPackage(pkgName);
        } catch (Exception e) {
            Log.e(TAG, "forceStopPackage: "  + e);
            e.printStackTrace();
        }  
    }  

    public float getFontSize() {
        try {
            Log.e(TAG, "kmoss getFontSize");
            return iBatteryService.getFontSize();
        } catch (Exception e) {
            Log.e(TAG, "kmoss getFontSize e:" + e);
            e.printStackTrace();
        }
        // Falls back to a 1.0 scale when the call fails.
        return FONT_DEFAULT_ZIZE;
    }
}
