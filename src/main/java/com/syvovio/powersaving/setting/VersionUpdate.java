/*
 * Checks a remote server for a newer build of the main app or its companion package, downloads the
 * APK to external storage and opens the system installer for it. checkVersion fetches the version
 * JSON through getServerVer, which fills mNewVerCode, mNewVerName and mFileurl. Every later step
 * reads those fields, so getServerVer must succeed before any download or install. Dialog
 * callbacks on the main thread start a MyThread download, which posts progress back through
 * handler. Download state is kept in the "pwrsav" SharedPreferences (flag, owning pid, percent),
 * and the in-memory flag bIsEnable lets the cancel button stop the copy loop.
 */
package com.syvovio.powersaving.setting;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.StrictMode;
import android.util.Log;
import android.widget.Button;

import com.syvovio.powersaving.R;
import com.syvovio.powersaving.util.NetworkTool;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileLock;
import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

public class VersionUpdate {  
	
	private static final String TAG = "VersionUpdate";
	/**
	 * Progress dialog shared by the main thread and the download thread. It is replaced each time
	 * a download starts, so the helpers below act on the newest one.
	 */
	public ProgressDialog pBar = null;
    /**
     * Built with the no-argument constructor, so it posts to the Looper of the thread that
     * constructed this object. Construct it on the main thread, or the progress and dialog posts
     * will not reach the UI.
     */
    private Handler handler = new Handler();
    private Context mContext = null;
    private int mNewVerCode = 0;
    private String mNewVerName = "";
    private String mFileurl = "";
    private Integer key_count = 0;
    
    /**
     * The save name picks which installed package is compared and checked. Any name other than
     * UPDATE_SAVENAME_AIDL is treated as the main app in update().
     */
    public  final static String UPDATE_SAVENAME_AIDL = "BatteryAIDL.apk";
    public  final static String UPDATE_SAVENAME_POWERSAVING = "PowerSaving.apk";  
	public SharedPreferences mSharedPreferences;
    public SharedPreferences.Editor mEditor;
	/**
	 * Instance lock that lets only one MyThread of this object copy a file at a time. A second
	 * thread that fails tryLock exits without downloading.
	 */
	public  Lock lock = new ReentrantLock();
	private Integer timeInt = 3;
	private Runnable runnable1 = null;
	
	public final static String UPDATE_APKNAME = "PowerSaving.apk";
	
	/**
	 * Keys of the server's version JSON. getServerVer reads APK_VERSION_CODE and APK_VERSION_NAME,
	 * plus a "file_url" key.
	 */
	public final static String APK_FILE_SIZE = "file_size";
	public final static String APK_APP_NAME = "app_name";
	public final static String APK_UPDATE_DESC = "update_des";
	public final static String APK_PACKAGE_NAME = "package_name";
	public final static String APK_VERSION_CODE = "version_code";
	public final static String APK_VERSION_NAME = "version_name";

	
	/**
	 * Results of isFileDownLoaded that drive the switch in doNewVersionUpdate.
	 */
	public final static int APK_IS_DOWNLOADED_RIGHT = 0;
	public final static int APK_IS_DOWNLOADED_WRONG = -2;
	public final static int APK_IS_NOT_DOWNLOADED = -3;
	public final static int APK_IS_NOW_DOWNLOADING = -1;

	public Thread downloadThread = null;
	/**
	 * Cleared by prepareCloseThread. The copy loop checks it before each read, so clearing it
	 * stops a running download after its current buffer.
	 */
	public boolean	bIsEnable = true;
	
	/**
	 * Every preference write in this class goes through the single editor created here and only
	 * takes effect when commit() is called.
	 */
	public VersionUpdate(Context context) {  
         mContext = context;  
         mSharedPreferences = mContext.getSharedPreferences("pwrsav",Context.MODE_PRIVATE);
         mEditor = mSharedPreferences.edit();
        }  
	
	/**
	 * Persists the percent synchronously with commit(), so another reader of "pwrsav" sees it at
	 * once. Called only for multiples of 5.
	 */
	private void setDownloadPercent(int per){
		try{
			mEditor.putInt("downloadper", per);
			mEditor.commit();
			Log.i(TAG,"setDownloadPercent");
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns -1 when no percent has been stored or reading fails.
	 */
	public int	getDownloadPercent(){
		int percent = -1;
		try{
			percent = mSharedPreferences.getInt("downloadper", -1);
		}catch(Exception e){
			e.printStackTrace();
		}
		return percent;
	}
	
	/**
	 * Returns 0 only when the stored flag is 0 and it was set by this process. For example, a flag
	 * of 0 left by a process that has since ended reads as 1, so isFileDownLoaded reports
	 * APK_IS_DOWNLOADED_WRONG instead of waiting forever.
	 */
	public int isDownloadingNow(){
		  Log.e("LOCK","isDownloading" + mSharedPreferences.getInt("isdownloading",1));
		  // A flag left by a process that has since ended counts as not downloading.
		  if(mSharedPreferences.getInt("downloadpid", -1) != android.os.Process.myPid())
			  return 1;
		  return mSharedPreferences.getInt("isdownloading",1);
	}
	
	 /**
	  * A value of 1 means idle, which matches the default that isDownloadingNow uses when nothing
	  * is stored.
	  */
	 public void resetDownloadingFlag(){
			mEditor.putInt("isdownloading", 1);
			mEditor.commit();
			Log.e("LOCK","re-setDownloadingFlag");
		}
		
	 /**
	  * Stores the pid together with the flag so isDownloadingNow can ignore flags from older
	  * processes.
	  */
	 public void setDownloadingFlag(){
			mEditor.putInt("isdownloading", 0);
			mEditor.putInt("downloadpid", android.os.Process.myPid());
			mEditor.commit();
			Log.e("LOCK","setDownloadingFlag");
		}
	
	 /**
	  * Shows the existing progress dialog again. It does nothing if no dialog was ever created.
	  */
	 public void getDialogShow(){
			try{
				Log.e(TAG,"getDialogShow()");
				if(pBar != null){
					Log.e(TAG,"pBar.show()");
					pBar.show();
				}
			}catch(Exception e){
				Log.i(TAG,e.toString());
			}
		}
		
		/**
		 * The getWindow check skips dialogs that have no window. Exceptions are only logged,
		 * because these calls can arrive after the context is gone.
		 */
		public void getDialogCancel(){
			try{
				Log.e(TAG,"getDialogCancel()");
				if(pBar != null && pBar.getWindow() != null){
					pBar.cancel();
				}
			}catch(Exception e){
				Log.i(TAG,e.toString());
			}
		}
		
		/**
		 * Hides rather than dismisses, so getDialogShow can bring the same dialog back while a
		 * download is still running.
		 */
		public void getDialogHide(){
			try{
				Log.e(TAG,"getDialogShow()");
				if(pBar != null && pBar.getWindow() != null){
					pBar.hide();
				}
			}catch(Exception e){
				Log.i(TAG,e.toString());
			}
		}
	
	/**
	 * Returns -1 when the package is not installed. checkVersion relies on this to offer no update
	 * for a missing package.
	 */
	public int getVerCode(String pkgname){
		int verCode = -1;  
		try {  
		   verCode = mContext.getPackageManager().getPackageInfo(pkgname, 0).versionCode;  
		} catch (PackageManager.NameNotFoundException e) {  
			e.printStackTrace();
		}  
		return verCode;  
	}  
	   
	/**
	 * Always reads the main app's version name, whichever package is being updated.
	 */
	public String getVerName(){  
		String verName = "";  
		try {    
		        verName = mContext.getPackageManager().getPackageInfo("com.syvovio.powersaving", 0).versionName;    
		   }   
		 catch (PackageManager.NameNotFoundException e)      
		 {    
			e.printStackTrace();
		}    
		return verName;  

	}   
	
	/**
	 * Installs StrictMode policies that log disk and network use on the calling thread. On the VM
	 * side, leaked SQLite or closeable objects also end the process, because penaltyDeath is set.
	 */
	private void strictModeSet()
	{
		StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().detectDiskReads()
					.detectDiskWrites().detectNetwork().penaltyLog().build());
		StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().detectLeakedSqlLiteObjects()
					.detectLeakedClosableObjects().penaltyLog().penaltyDeath().build());
	}
	
	/**
	 * Synchronized, so two version checks on one object cannot interleave their writes to
	 * mNewVerCode and mFileurl. A failed server read returns quietly here, because getServerVer
	 * shows its own failure dialog when the reply is empty.
	 */
	public synchronized void checkVersion(String updateServerAddr,String updateSavename,boolean isDialogShow){  
		Log.e(TAG,"checkVersion");
		strictModeSet();
		if(getServerVer(updateServerAddr)){  
            int vercode = 0;
            
            if(UPDATE_SAVENAME_AIDL.equalsIgnoreCase(updateSavename)){
            	vercode = getVerCode("com.syvovio.poweraidl");
            }
            else if(UPDATE_SAVENAME_POWERSAVING.equalsIgnoreCase(updateSavename))
            {
                vercode = getVerCode("com.syvovio.powersaving"); 
            }

            Log.d(TAG,"vercode = " + vercode + " mNewVerCode = " + mNewVerCode );
            
            // Example: server code 12 and installed code 11 opens the update dialog. Installed -1
            // (package missing), or a save name matching neither constant (vercode stays 0), never
            // offers the update for a missing package.
            if(mNewVerCode > vercode && vercode!=-1)  
            {  
                doNewVwesionUpdateDialogue(updateSavename);
            }else{
            	notNewVersionShow();
            }  
        }
	}  
	
	/**
	 * Shows "V" plus the installed version name and a no-update message. The button only closes
	 * the dialog.
	 */
	private void notNewVersionShow(){  
       int verCode = this.getVerCode("com.syvovio.powersaving");  
       String verName = this.getVerName();  
       StringBuffer sb = new StringBuffer();  
       sb.append("V");
       sb.append(verName);
       sb.append(mContext.getString(R.string.NewVersion_no_need_update));  

       Drawable yos_bk_color
	 = mContext.getResources().getDrawable(R.drawable.clickbackground_color);
       
       Dialog dialog = new AlertDialog.Builder(mContext).    
       setTitle(mContext.getString(R.string.NewVersion_title)).        
       setMessage(sb.toString()). 
       setPositiveButton(mContext.getString(R.string.ensure),new DialogInterface.OnClickListener() {      
           public void onClick(DialogInterface dialog, int which) {
        	   	
           }  
       }).create();
       dialog.show();
	   // The button exists only after show(), so its background can only be styled at this point.
	   Button PositiveButton = ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE);
	   PositiveButton.setBackground(yos_bk_color);
       } 
	
	/**
	 * Shared failure dialog, used for an empty server reply and, through showFailure, for download
	 * errors.
	 */
	private void getServerVerFailShow(){ 
		Log.i(TAG,"getServerVerFailShow");
        StringBuffer sb = new StringBuffer();  
        sb.append(mContext.getString(R.string.NewVersion_connection_failed));  
        sb.append(mContext.getString(R.string.NewVersion_later_try));  

        Drawable yos_bk_color
		 = mContext.getResources().getDrawable(R.drawable.clickbackground_color);
        
        Dialog dialog = new AlertDialog.Builder(mContext).    
        setTitle(mContext.getString(R.string.NewVersion_title)).        
        setMessage(sb.toString()).    
        setPositiveButton(mContext.getString(R.string.ensure),new DialogInterface.OnClickListener() {      
            public void onClick(DialogInterface dialog, int which) {   
                dialog.cancel();   
            }  
        }).create();
        dialog.show();
		Button PositiveButton = ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE);
		PositiveButton.setBackground(yos_bk_color);
	    } 
	
	/**
     *弹出对话框通知用户更新程序  
     *弹出对话框的步骤：  
     *1.创建alertDialog的builder.    
     *2.要给builder设置属性, 对话框的内容,样式,按钮  
     *3.通过builder 创建一个对话框  
     *4.对话框show()出来    
     */      
	private void doNewVwesionUpdateDialogue(String updateSavename){  
       // The message formats the installed name and code followed by the server's name and code,
       // in that order, as arguments to NewVersion_content.
       int verCode = this.getVerCode("com.syvovio.powersaving");  
       String verName = this.getVerName();  

		Drawable yos_blue_bar
		 = mContext.getResources().getDrawable(R.drawable.clickbackground_color_alertdialog);
		Drawable yos_white_bar
		 = mContext.getResources().getDrawable(R.drawable.clickbackground_color_alertdialog);
       
       StringBuffer sb = new StringBuffer();  
       sb.append(mContext.getString(R.string.NewVersion_content,verName,verCode, mNewVerName,mNewVerCode));  

       Dialog dialog = new AlertDialog.Builder(mContext).    
       setTitle(mContext.getString(R.string.NewVersion_title)).        
       setMessage(sb.toString()).    
       setPositiveButton(mContext.getString(R.string.NewVersion_positive),new DialogInterface.OnClickListener() {      
           public void onClick(DialogInterface dialog, int which) {   
               // Runs on the main thread from the click, so the download decision, including its
               // network length check, starts here.
               doNewVersionUpdate(updateSavename);//do apk update  
           }  
       }).setNegativeButton(mContext.getString(R.string.NewVersion_negative),new DialogInterface.OnClickListener() {      
           public void onClick(DialogInterface dialog, int whichButton) {  
        	   
           }  
       }).create();
       dialog.show();
	   Button PositiveButton = ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE);
	   Button NegativeButton = ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_NEGATIVE);
	   PositiveButton.setBackground(yos_blue_bar);
	   NegativeButton.setBackground(yos_white_bar);
	   PositiveButton.setTextColor(mContext.getResources().getColor(R.color.YunOS_green));
       Log.i(TAG,"doNewVersionUpdate");
       }  
	   
	 /**
	  * Max is 100 so the percent computed in MyThread maps straight onto the bar. The cancel
	  * button hides the dialog and clears bIsEnable, which ends the copy loop.
	  */
	 public void createNewProgressDialogue(){
		 pBar = new ProgressDialog(mContext);    
		 pBar.setTitle(mContext.getString(R.string.NewVersion_is_loading));      
		 pBar.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		 pBar.setCancelable(true);
		 pBar.setCanceledOnTouchOutside(true);
		 pBar.setMax(100);  
		 Log.i(TAG,"pBar.setButton()");
		 pBar.setButton(mContext.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int which)
				{
					Log.i(TAG,"DOWNLOAD CANCEL");
					getDialogHide();
					prepareCloseThread();
				}
			});
			pBar.show(); 
	 }
	 
	/**
     * 下载新版本安装包  
         * 根据本地文件的下载状态决定安装、重新下载或显示进度  
         */   
private void doNewVersionUpdate(String updateSavename){  
	// getFile depends on mNewVerCode, so the file checked here is the one for the version
	// getServerVer just reported.
	Log.i(TAG,"doNewVersionUpdate " + updateSavename);
       //通过getFile获得文件对象来得到文件大小  
       File file = getFile(updateSavename);  
       // A partial file with no live download in this process is deleted and downloaded again. A
       // live one just has its dialog shown again, and a complete one goes straight to install.
       switch(isFileDownLoaded(file)) {  
           case VersionUpdate.APK_IS_NOT_DOWNLOADED:
           	//下载  
           	        prepareStartThread();
           	        // Hides any earlier progress dialog before a new one replaces pBar.
           	        getDialogHide();
           	        createNewProgressDialogue();
           	        downFile(mFileurl,updateSavename);  
           	        break;           	              
           case VersionUpdate.APK_IS_DOWNLOADED_WRONG:
           	//删除下载的文件重来  
           	        prepareStartThread();
           	        getDialogHide();
           	        getFile(updateSavename).delete();
           	        createNewProgressDialogue();
           	        downFile(mFileurl,updateSavename);  
           	        break;  
           case VersionUpdate.APK_IS_NOW_DOWNLOADING:
        	   //正在下载中就显示进度对话框  
        	   getDialogShow();
           	        break;
           case VersionUpdate.APK_IS_DOWNLOADED_RIGHT:
           	//完全下载下来了就不再重复下载  
           	        update(updateSavename);  
           	        break;
           default:
           	        break;
       }  
       }
	/**
	 * The flag is set before the thread starts, so a second click during the download sees
	 * APK_IS_NOW_DOWNLOADING rather than starting over.
	 */
	public void prepareStartThread(){
		setDownloadingFlag();
       setEnableFlag(true);
	}
	
	public void prepareCloseThread(){
		resetDownloadingFlag();
       setEnableFlag(false);
	}
	
	public void setEnableFlag(boolean istrue){
		bIsEnable = istrue;
	}
	
	public boolean getEnableFlag(){
		return bIsEnable;
	}
	/**
     * 下载方法，创建文件名，和线程  
     * @param url  
     */ 
	private void downFile(String url,String updateSaveName) {  
	    	Log.e(TAG,"downFile(" + url +", " + updateSaveName + ");");
	        // The thread handle is kept in downloadThread, but the thread is not joined.
	        // Completion is reported only through handler posts.
	        downloadThread = new MyThread(url,updateSaveName);  
	        downloadThread.start();  
	}  

    /**
    * 下载线程，同一时间只允许一个线程持有锁进行下载
    */
	private  class MyThread extends Thread implements Runnable {  
	        /**
	         * flag is fixed to true in the constructor, so run() is gated only by bIsEnable and
	         * the lock.
	         */
	        public String url; 
	        public String updateSaveName;
	        public int per;  
	        public boolean flag;  
	  
	        public MyThread(String url,String updateSaveName) {  
	            this.url = url;  
	            this.updateSaveName = updateSaveName;
	            this.flag = true;  
	        }  
	  
	        @Override  
	        public void run() {  
	        	if(flag && bIsEnable){
	        	// tryLock does not wait. If another download of this object is running, this
	        	// thread does nothing and leaves the flags alone.
	        	if(lock.tryLock()){
	        			Log.i("LOCK","lock.tryLock()==true");
	        			Log.i("LOCK","Thread num.= " + Thread.currentThread().getId()); 
	        			mEditor.putInt("isdownloading", 0);  
	        			mEditor.putLong("threadnum",Thread.currentThread().getId());   
	        			HttpClient httpclient = new DefaultHttpClient();    
	        	    
	        	        //在这个url前面加上http://  
	        	        HttpGet httpget = new HttpGet("http://" + url);    
	        	    
	        	        Log.d(TAG,"httpget: " + httpget);
	        	        try{
	        	            try {    
	        	                HttpResponse response = httpclient.execute(httpget);    
	        	    
	        	                HttpEntity entity = response.getEntity();    
	        	    
	        	                InputStream is = entity.getContent();    
	        	                long length = entity.getContentLength();    
	        	    
	        	                FileOutputStream fileOutputStream = null;    
	        	                if (is != null) {    
	        	    
	        	                    File file = getFile(updateSaveName);      
	        	                    fileOutputStream = new FileOutputStream(file);  
	        	                    try {
	        	                    byte[] buf = new byte[1024];    
	        	                    int ch = -1;    
	        	                    int count = 0;    
	        	                    // Each pass writes up to 1024 bytes and stops early once
	        	                    // bIsEnable is cleared, which leaves a partial file on disk.
	        	                    while ((ch = is.read(buf)) != -1&& bIsEnable) {    
	        	                    count += ch;    
	        	                    fileOutputStream.write(buf, 0, ch);      
	        	                    // With no known length the progress stays at 0.
	        	                    int progtemp = length > 0 ? (int)(count * 100L / length) : 0;
	        	                     
	        	                    // Example: 5120 of 10240 bytes gives 5120*100/10240 = 50,
	        	                    // which goes to the bar and, being a multiple of 5, to
	        	                    // preferences. The 100L keeps the multiplication in long, so
	        	                    // large files do not overflow int. 0% and 100% are never
	        	                    // posted.
	        	                    if(progtemp < 100 && progtemp > 0){
	        	                	//更新进度信息       
	        	                    handler.post(new Runnable() {    
	        	                                @Override    
	        	                                  public void run() {  
	        	                                      pBar.setProgress(progtemp);       
	        	                                      // Only every fifth percent is saved, to limit
	        	                                      // synchronous preference commits.
	        	                                      if(progtemp%5 == 0){
	        	                                    	  setDownloadPercent(progtemp); 
	        	                                      }
	        	                                  }    
	        	                       });    
	        	                    	}  
	        	    
	        	                    // Runs on the download thread, not through handler.
	        	                    if(100 == progtemp)   
	        	                    {    
	        	                    //进度到100%时隐藏进度对话框  
	        	                            Log.i(TAG,"download is complete 100%");           
	        	                            getDialogHide();              
	        	                            } 
	        	                    }
	        	                    } finally {
	        	                        fileOutputStream.close();
	        	                        is.close();
	        	                    }
	        	                }   
	        	 
	        	                fileOutputStream.flush();    
	        	                // The streams were already closed in the finally block above.
	        	                if (fileOutputStream != null) {    
	        	                    fileOutputStream.close();    
	        	                    fileOutputStream = null;    
	        	                }    
	        	                //弹出安装框  
		        	            down(updateSaveName);
	        	            } catch (ClientProtocolException e) {    
	        	                e.printStackTrace();
	        	                showFailure();
	        	            } catch (IOException e) {    
	        	                e.printStackTrace();
	        	                showFailure();
	        	            }  
    	
      	        }catch(Throwable e){
      	            e.printStackTrace();
      	            showFailure();
      	        }
      	        // Always reached after the try blocks, so the connection is shut down and the lock
      	        // released on success and on failure alike.
      	        httpclient.getConnectionManager().shutdown();
      	        Log.i("LOCK","Thread num.= " + Thread.currentThread().getId());
      	        Log.i("LOCK","lock.unlock");
      	        lock.unlock();
      	        mEditor.putInt("isdownloading", -1);
      	        // Sets the preference flag back to idle and clears bIsEnable. The earlier putInt
      	        // of -1 is overwritten by this commit.
      	        prepareCloseThread();
	        }else{
	        	Log.i("LOCK","lock.trylock == false");
	        }
	        }  
	        }  

	        /** Hides the progress dialog and tells the user that the download failed. */
	        private void showFailure() {
	            // Posted because dialogs must be touched on the handler's thread, while failures
	            // are caught on the download thread.
	            handler.post(new Runnable() {
	                @Override
	                public void run() {
	                    getDialogHide();
	                    getServerVerFailShow();
	                }
	            });
	        }
	}  
		/**
		 * File.length() returns 0 for a file that does not exist, so -1 comes back only when
		 * getFile itself throws.
		 */
		public long getDownloadFileSize(String updateSavename){  
		    	long fileSize = -1;
		try{
		    	File file = getFile(updateSavename);
		    	fileSize = file.length();   
		}catch(Exception e){
			e.printStackTrace();
		}
		return fileSize;  
		}  

	/**
     *  比较服务器的apk和已经下载到本地的的apk大小，如果相同，便完全下载下来了  
     *  length1 字节数 本地文件的大小  
     *  length2 字节数 服务器的文件大小  
     *  -3表示本地文件不存在  
     *  0表示本次是下载刚刚下载完了的文件，不用再下载  
     *  -1表示现在正在下载中，稍后下载  
     *  -2表示需要再此下载  
     * @param downFile  
     * @return  
     */
	private int isFileDownLoaded(File downFile){  
		  int ret=0; 
		  // No request is made when the file is missing.
		  if(downFile.exists() == false)
		  {
			  return VersionUpdate.APK_IS_NOT_DOWNLOADED;
		  }
	    	long length1 = 0;
	        long length2 = 0;  
	        length1 = downFile.length();   
	        /* 
	         * 这里为了避免一个问题：就是在下载时提前取消下载 
	         * 我们通过比较本地文件的大小和服务器上面的文件大小来判断是 
	         * 不是下载是否成功 
	         */  
	        HttpClient httpClient = new DefaultHttpClient();  
	        Log.i(TAG, "url " + mFileurl);
	        // Makes a full GET just to learn Content-Length. If the request fails, length2 stays
	        // 0. The server length can also be -1 when it is not sent.
	        String downloadName = "http://" + mFileurl;
	        HttpGet httpGet = new HttpGet(downloadName);
	        Log.d(TAG,"downFile url = " + mFileurl);
	            try {  
	            HttpResponse response = httpClient.execute(httpGet);  
	            HttpEntity entity = response.getEntity();  
	            length2 = entity.getContentLength();  
		        } catch (Exception e) {  
			    Log.i(TAG, e.toString());
		        }
	        // Only the length is needed: the body is not read, and the connection is released.
	        httpClient.getConnectionManager().shutdown();
	    	
	        // Equal sizes count as a complete download. Example: local 10240 bytes and server
	        // 10240 gives APK_IS_DOWNLOADED_RIGHT. Local 4096 against server 10240 falls through
	        // to the downloading-flag check.
	        if(length1 == length2){
	        	Log.d(TAG,"length1==length2");     
	            getDialogHide();
	            ret = VersionUpdate.APK_IS_DOWNLOADED_RIGHT;
	        }else{
	        	Log.d(TAG,"length1!=length2");
	         length2= downFile.length();
		         /*
		          *   判断是否正在下载，如果下载标志为0，说明此时正在下载，不需要再次下载 
	        	  */  
		         if(isDownloadingNow() == 0){
		        	 // A value of 0 here means this process started a download that has not reset
		        	 // the flag yet.
		        	 Log.d(TAG,"0 == isDownloadingNow ()");
	        		 ret = VersionUpdate.APK_IS_NOW_DOWNLOADING; 
	            }else{
	    				ret =  VersionUpdate.APK_IS_DOWNLOADED_WRONG;
	            }
	        }
	        return ret;
		        }  
		         
		  
		    /**
		 * 获得下载文件的实例  
		 * 文件位于外部存储根目录，文件名为新版本号加上保存名  
		 * @param updateSavenames  
		 * @return  
		 */  
		private File  getFile(String updateSavenames){  
	    	  // Example: version 12 and "PowerSaving.apk" give "12PowerSaving.apk" in the external
	    	  // storage root. Before getServerVer succeeds, mNewVerCode is 0 and the prefix is
	    	  // "0".
	    	  File file = new File(Environment.getExternalStorageDirectory(),mNewVerCode + updateSavenames);
		    	  Log.i(TAG,"downFile" + file);
		    	  return file;  
		    } 

	    /**
	 * 下载结束后，在主线程中检查文件并安装  
	     */  
    void down(final String updateSavenames){  
        // Called from the download thread, so the install check and the installer launch are moved
        // to the handler's thread.
        handler.post(new Runnable(){  
            @Override  
            public void run() {  
            	Log.e(TAG,"down");
            	Log.e(TAG,"pBar.down= " + pBar.getWindow());
                update(updateSavenames);  
            }  
        });  
    } 
	    /**
	 * 安装新版本apk  
	     */  
    void update(String updateSavenames){  
	    	Log.e(TAG,"update");
	    	getDialogHide();
	        /* 先判断文件是否存在,只有下载这个文件并且是完整的，且签名与已安装程序一致，才运行程序  */
	        String pkgname = UPDATE_SAVENAME_AIDL.equalsIgnoreCase(updateSavenames)
	        		? "com.syvovio.poweraidl" : "com.syvovio.powersaving";
	        // The install is offered only if both the size check and the signature check pass.
	        // Otherwise nothing is shown, for example after a cancelled download has left a short
	        // file.
	        if(isFileDownLoaded(getFile(updateSavenames)) == VersionUpdate.APK_IS_DOWNLOADED_RIGHT
	        		&& isSignedAsInstalled(getFile(updateSavenames), pkgname)) 
		        {  
		    	// Hands the file URI to the system package installer with the APK MIME type. This
		    	// needs a context that can start activities.
		    	Intent intent = new Intent(Intent.ACTION_VIEW);  
		                intent.setDataAndType(Uri.fromFile(getFile(updateSavenames)),"application/vnd.android.package-archive");  
		                mContext.startActivity(intent);
		        }  
	    	} 

    /**
     * The archive must declare the package being replaced. It is compared with that package's
     * installed signatures, or with this app's own signatures when the target is not installed
     * yet.
     */
    private boolean isSignedAsInstalled(File apk, String pkgname){
    	PackageManager pm = mContext.getPackageManager();
    	PackageInfo archive = pm.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
    	// getPackageArchiveInfo returns null for a file the platform cannot parse as an APK.
    	if(archive == null || archive.signatures == null || !pkgname.equals(archive.packageName)){
    		Log.e(TAG,"apk package or signature not readable: " + apk);
    		return false;
    	}
    	Signature[] expected;
    	try {
    		expected = pm.getPackageInfo(pkgname, PackageManager.GET_SIGNATURES).signatures;
    	} catch (PackageManager.NameNotFoundException e) {
    		try {
    			expected = pm.getPackageInfo(mContext.getPackageName(), PackageManager.GET_SIGNATURES).signatures;
    		} catch (PackageManager.NameNotFoundException e2) {
    			return false;
    		}
    	}
    	if(expected == null){
    		return false;
    	}
    	// Compared as sets, so the order of signatures does not matter, but both sides must hold
    	// exactly the same certificates.
    	boolean match = new HashSet<Signature>(Arrays.asList(expected))
    			.equals(new HashSet<Signature>(Arrays.asList(archive.signatures)));
    	Log.i(TAG,"apk signature match = " + match);
    	return match;
    }
    /**
     * 解析向服务器请求的版本json数据  
     */  
	  
	    private boolean getServerVer(String updateServerAddr) throws RuntimeException{  
	    	
	    try{
      	    //解析json 拿到服务器的文件地址、版本号
	    	  Log.d(TAG,"updateServerAddr = " + updateServerAddr);
              // An empty reply is the only failure that shows a dialog. JSON or field errors just
              // return false.
              String verjson = NetworkTool.getContent(updateServerAddr);
              if(verjson.equals("")){
            	  getServerVerFailShow();  
            	  return false;
              }  
              else {
            	      Log.d(TAG,"verjson not equals 0");
            	      JSONObject obj = new JSONObject(verjson);
            	      Log.d(TAG,"obj = " + obj );
                      try{
                      // version_code is read as a string and then parsed, so both a JSON number
                      // and a numeric string are accepted. A missing key or non-numeric value
                      // resets the code to -1 and the name to empty. mFileurl then keeps its
                      // previous value.
                      mNewVerCode = Integer.parseInt(obj.getString(APK_VERSION_CODE));
                      mNewVerName = obj.getString(APK_VERSION_NAME);
                      mFileurl = obj.getString("file_url");   
                      Log.i(TAG,"mNewVerCode "+mNewVerCode+"; mNewVerName "+mNewVerName+"; mFileurl "+ mFileurl +";");
                      }catch (Exception e) {  
                               mNewVerCode = -1;  
                               mNewVerName = "";  
                               return false;  
                           } 
                      }  
	    		}catch (Exception e) {  
                    Log.d(TAG,e.toString());
                    return false;  
                }   
		        Log.i(TAG,"getServerVer()");
	    		return true;  
	    }
	    
	    /**
	     * Fixed pairing table: main versions 1 to 8 need companion version 1, and main version 9
	     * needs companion version 2. Any other main version, including -1 when it is not
	     * installed, never matches, so the companion update is offered.
	     */
	    private boolean isAIDLmatched(){
			boolean match = false;
			int ps_version = getVerCode("com.syvovio.powersaving");//versionnum of ps
			int ba_version = getVerCode("com.syvovio.poweraidl");

			Log.i(TAG,"ps_version"+ps_version + ";" + "ba_version" + ba_version);
			switch(ps_version)
			{
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
			case 7:
			case 8:
				if(1 == ba_version)
					match = true;
				break;
			case 9:
				if(2 == ba_version)
					match = true;
				break;
				default:
					break;
			}
			return match;
		}

	    /***
		 * 更新aidl
		 */
	    public void handleUpdateBataidl(final String updateSavename)
		{
			// Same StrictMode setup as checkVersion, applied to the calling thread.
			strictModeSet();
			Log.i(TAG,"strict_mode");
			// When the installed pair already matches, no dialog appears at all.
			if(isAIDLmatched())
			{
				Log.i(TAG,"isAIDLmatched()");
				return;
			}

			Drawable yos_blue_bar
			 = mContext.getResources().getDrawable(R.drawable.clickbackground_color);
			Drawable yos_white_bar
			 = mContext.getResources().getDrawable(R.drawable.clickbackground_color);
			
			Dialog dialog = new AlertDialog.Builder(mContext).    
		    setTitle(mContext.getString(R.string.NewVersion_title)).        
		    setMessage(R.string.update_bataidl).    
		    setPositiveButton(mContext.getString(R.string.NewVersion_positive),new DialogInterface.OnClickListener() {      
			       public void onClick(DialogInterface dialog, int which) {   
	                     //do AIDL update
	                        getDialogHide();
		                
			            // A spinner dialog is used here, so the percent posted by MyThread does
			            // not show as a bar. The download URL is whatever mFileurl the last
			            // getServerVer call left, so that call must have run first.
			            pBar = new ProgressDialog(mContext);    
						pBar.setTitle(mContext.getString(R.string.NewVersion_is_loading)); 
						Log.i(TAG,"pBar 3");
						pBar.setMessage(mContext.getString(R.string.NewVersion_please_wait));     
						pBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
						pBar.show();
						// Sets the flags before the thread starts, for the same reason as in
						// doNewVersionUpdate.
						prepareStartThread();
						downFile(mFileurl,updateSavename);  	        
						Log.i(TAG,"update aidl");
			       }  
			     }).setNegativeButton(mContext.getString(R.string.NewVersion_negative),new DialogInterface.OnClickListener() {      
			        public void onClick(DialogInterface dialog, int whichButton) {  
			     	   Log.i(TAG,"do not update aidl");
			        }  
			    }).create();
		     dialog.show();
		     Button PositiveButton = ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE);
		     Button NegativeButton = ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_NEGATIVE);
		     PositiveButton.setBackground(yos_blue_bar);
		     NegativeButton.setBackground(yos_white_bar);
		     PositiveButton.setTextColor(mContext.getResources().getColor(R.color.YunOS_green));

		}
	    
	    public void showUpdateDialog()
	    {
	    	Drawable yos_blue_bar
			 = mContext.getResources().getDrawable(R.drawable.clickbackground_color);
			Drawable yos_white_bar
			 = mContext.getResources().getDrawable(R.drawable.clickbackground_color);
			StringBuffer sb = new StringBuffer();  
			// Both buttons have empty handlers, so either one only closes the dialog. The dialog
			// shows a fixed message and starts nothing.
			Dialog dialog = new AlertDialog.Builder(mContext).    
			setTitle(mContext.getString(R.string.NewVersion_title)).        
			setMessage(R.string.update_ps_ba).    
			setPositiveButton(mContext.getString(R.string.NewVersion_positive),new DialogInterface.OnClickListener() {      
			   public void onClick(DialogInterface dialog, int which) {   
				    }  
			}).setNegativeButton(mContext.getString(R.string.NewVersion_negative),new DialogInterface.OnClickListener() {      
			   public void onClick(DialogInterface dialog, int whichButton) {  
				        
				    }  
			}).create();
			dialog.show();
			Button PositiveButton = ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE);
			Button NegativeButton = ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_NEGATIVE);
	        PositiveButton.setBackground(yos_blue_bar);
	        NegativeButton.setBackground(yos_white_bar);
	        PositiveButton.setTextColor(mContext.getResources().getColor(R.color.YunOS_green));
	    }

	    public FileLock tryFileLock(File file,FileOutputStream fileOutputStream){
			try{  
	            // Opening a FileOutputStream without append truncates the file before the lock is
	            // tried.
	            FileOutputStream local_fos = new FileOutputStream(file);  
	            // tryLock returns null when another program holds the lock. The call on it then
	            // throws, and the catch below turns that into a null result.
	            FileLock fl = local_fos.getChannel().tryLock();  
	            if (fl.isValid()) {  
	        			Log.i(TAG,"tryFileLock " + file + " SUC!");
	                    return fl;  
	            }  
	        }catch(Exception e){  
	        	Log.e(TAG,"tryFileLock " + file + " FAIL! " + e.getMessage());
	        }  
			return null;
		}
		
		/**
		 * Accepts null, so the result of tryFileLock can be passed in directly. Release errors are
		 * only logged.
		 */
		public void freeFileLock(FileLock fl){
			try{
				if(fl != null){
					fl.release();
					Log.i(TAG,"freeFileLock");
				}
				
			}catch(Exception e){
				Log.e(TAG,e.toString());
			}
			
		}
}
