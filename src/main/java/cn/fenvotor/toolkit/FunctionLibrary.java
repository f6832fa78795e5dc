/*
 * Static helpers for a Cocos2d-x activity. initData stores the activity, a frame layout and an
 * analytics key in static fields, and most other methods read m_targetView, so initData must run
 * before them or they hit a null activity. The methods send analytics events, copy screenshots to
 * external storage and share them, open store pages, links and email, and read device, memory,
 * storage and version details. Most failures are caught and turned into a false, empty or "null"
 * result, or are only logged. The ad methods near the end do nothing and return fixed values.
 */
package cn.fenvotor.toolkit;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.os.Vibrator;
import android.telephony.TelephonyManager;
import android.text.format.Formatter;
import android.util.Log;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.brasavia.violinmaster.R;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;

import org.cocos2dx.lib.Cocos2dxActivity;

/** 
 * <br/> 
 * 实现三大功能： 
 * <br/> 
 * 1. 共享图片； 
 * <br/> 
 * 2. 设备识别 
 * <br/> 
 * 3. 文件操作 
 */  
public class FunctionLibrary {

	/**
	 * Set only by initData; the methods that launch activities, read packages or ask for system
	 * services all go through it.
	 */
	private static Cocos2dxActivity m_targetView;
	/**
	 * Read only by doShareImage, to find the external cache directory.
	 */
	private static FrameLayout m_frameTarget;
	private static String m_umengId;
	
	
	
	/**
	 * 判断横竖屏
	 */
	public static boolean isScreenOriatationPortrait(){
		// True only for ORIENTATION_PORTRAIT; landscape and undefined both give false.
		return m_targetView.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
	}
	
	/**
	 * MopubId and adBreakId are accepted but not read. The targets are stored before analytics is
	 * configured, so the other helpers work even if that setup fails.
	 */
	public static void initData(Cocos2dxActivity targetView,FrameLayout targetFrame,String MopubId,String adBreakId,String umengId){
		m_targetView = targetView;
		m_frameTarget = targetFrame;
		m_umengId = umengId;		
		//配置渠道（统计）
		try{
			ApplicationInfo info = m_targetView.getPackageManager().getApplicationInfo(m_targetView.getPackageName(),PackageManager.GET_META_DATA);
			// The channel comes from the UMENG_CHANNEL manifest meta-data entry; an app with no
			// meta-data has a null metaData, and the exception is caught below, leaving analytics
			// unstarted.
			String channel=info.metaData.getString("UMENG_CHANNEL");			
			MobclickAgent.startWithConfigure(  
					  new MobclickAgent.UMAnalyticsConfig(m_targetView, m_umengId, channel,MobclickAgent.EScenarioType.E_UM_GAME));

		} catch (NoSuchMethodError ex) {
			ex.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	

	
	public static void doEventByName(String eventName){
		MobclickAgent.onEvent(m_targetView, eventName);
	}
	public static void doEventVaule(String targetValue,int count){
		// Sends the count as the event's numeric value, with an empty attribute map.
		MobclickAgent.onEventValue(m_targetView, targetValue, new HashMap(), count);
	}
	public static void doEventPageStart(String page){
		MobclickAgent.onPageStart(page);		
	}
	public static void doEventPageEnd(String page){
		MobclickAgent.onPageEnd(page);	
	}


	/** 
	 * 用于区分是否有内置存储卡 
	 * 
	 * @return 返回内置存储卡路径，或者空字符串 
	 */  
	public static String getScreenshotsPath() {   
	    // 判断是否存在SD卡  
	    boolean sdCardExist = Environment.getExternalStorageState().equals(  
	            android.os.Environment.MEDIA_MOUNTED);   
	    // The external storage root is returned only when it is mounted; otherwise the empty
	    // string tells callers that no card can be used.
	    if (sdCardExist) {   
	        // 获取根目录   
	        String sdDir = Environment.getExternalStorageDirectory().getAbsolutePath();
	        if(sdDir == null) {   
	        	return "";
	        }   
	        return sdDir;   
	    }
	    return "";   
	}

	/** 
	 * 将图片复制到相册 
	 * 
	 * @param path  <param> 图片路径. </param> 
	 * @return boolean  <return> 创建文件是否成功. </return> 
	 */  
	public static boolean copyToPhoto(String path,String fileName) {   
	    String rootDir = null;   
	      
	    // 判断是否存在SD卡  
	    boolean sdCardExist = Environment.getExternalStorageState().equals(  
	            android.os.Environment.MEDIA_MOUNTED);   
	    if (sdCardExist) {   
	        // 获取根目录   
	        String sdDir = Environment.getExternalStorageDirectory().getAbsolutePath();
	        if(sdDir == null) {   
	                return false;   
	        }   
	             
	        // Copies go to DCIM/Screenshots under the storage root; for example, root
	        // /storage/emulated/0 and fileName a.png give
	        // /storage/emulated/0/DCIM/Screenshots/a.png.
	        rootDir = sdDir + "/DCIM/Screenshots/";   
	    }   
	      
	    // rootDir is still null only when storage is not mounted.
	    if(rootDir == null) {   
	            return false;   
	    }   
	      
	    // 目录不存在就创建目录  
	    File fileDir = new File(rootDir);   
	    if(!fileDir.exists()) {   
	        fileDir.mkdirs();   
	    }   
	      
	    // 文件存在直接copy  
	    File file = new File(path);   
	    // A missing source file returns false without copying anything.
	    if(file.exists()) {   
			InputStream inputStream = null;
			FileOutputStream fout = null;

			try {
				inputStream = new FileInputStream(path);
				fout = new FileOutputStream(rootDir + fileName);
				// The whole file is read in one call into a buffer sized by available().
				byte[] buffer = new byte[inputStream.available()];
				int length = inputStream.read(buffer);
				fout.write(buffer, 0, length);	
				
				// Below KitKat the media scanner is started by a broadcast; from KitKat on,
				// MediaScannerConnection.scanFile is used, so the copy shows up in the gallery.
				if(Build.VERSION.SDK_INT<Build.VERSION_CODES.KITKAT)
					m_targetView.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(rootDir + fileName))));  
				else
					MediaScannerConnection.scanFile(m_targetView, new String[]{rootDir + fileName}, null, null);
				// The source is deleted after a successful copy, so the method works as a move.
				file.delete();
			} catch (Exception e) {
				// A failure during the copy or the scan returns false; the finally block still
				// tries to close both streams.
				return false;
			} finally {
				try {
					// Errors while closing are ignored.
					inputStream.close();
					fout.close();
				} catch (Exception e) {
				}
			}
	    }   
	    else {
	    	return false;
	    }
	    return true;   
	}    

	/**
	 * 评论软件
	 */
	public static void doRate(){
		try {
			// The market scheme opens this app's store listing; if no app can handle it,
			// startActivity throws and the empty catch drops the exception.
			Uri uri = Uri.parse("market://details?id=" + m_targetView.getPackageName());
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			m_targetView.startActivity(intent);
		} catch (Exception e) {
		}
		
	}

	/**
	 * 已安装则启动应用，否则打开商店页面
	 */
	public static void doOpenStoreUrl(String packageName){
		PackageManager packageManager = m_targetView.getPackageManager();
		boolean installed = false;
		// Every installed package is checked for an exact name match; the launch intent is used
		// only when a match is found.
		List<PackageInfo> packageInfos = packageManager.getInstalledPackages(0);
		for (int i = 0; i < packageInfos.size(); i++) {
			PackageInfo packageInfo = packageInfos.get(i);
			if (packageInfo != null && packageInfo.packageName.equals(packageName)) {
				installed = true;
				break;
			}
		}
		try {
			if (!installed) {
				Uri uri = Uri.parse("market://details?id=" + packageName);
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				m_targetView.startActivity(intent);
			} else {
				Intent intent = m_targetView.getPackageManager().getLaunchIntentForPackage(packageName);
				m_targetView.startActivity(intent);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 在商店中列出开发者的应用
	 */
	public static void doListDeveloperApps(String developer){
		try {
			// The pub: query lists the apps published under that developer name in the store.
			Uri uri = Uri.parse("market://search?q=pub:" + developer);
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			m_targetView.startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
		

	/**
	 * 发件邮箱
	 */
	public static void doSendEmail(){
		try {
			Intent email = new Intent(Intent.ACTION_SEND);
			email.setType("plain/text");

			// The recipient and the subject prefix come from string resources; the subject gets
			// the version suffix, for example the prefix plus " - v1.2".
			String[] tos = {m_targetView.getString(R.string.EmailAddress)};
			email.putExtra(Intent.EXTRA_EMAIL, tos);

			String version = getVersion();
			String subject = m_targetView.getString(R.string.EmailTile) + version;
			
			email.putExtra(Intent.EXTRA_SUBJECT, subject);
			
			// 构造一个选择器
			Intent e_mail = Intent.createChooser(email, "send email");
			// The chooser lets the user pick a mail app; a failure to launch is ignored.
			m_targetView.startActivity(e_mail);

		} catch (Exception e) {
		}
	}


	/* 获取版本号 */
	public static String getVersion() {
		try {
			PackageInfo pi = m_targetView.getPackageManager().getPackageInfo(
					m_targetView.getPackageName(), PackageManager.GET_CONFIGURATIONS);
			String version = pi.versionName;
			// Returns a suffix ready for the subject, such as " - v1.0.3", while getCurVersionName
			// returns the bare name.
			return 	" - v" + version;
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The fallback text has no leading separator.
		return "unknow version";
	}
	
	public static void doShake(int milliseconds){
		Vibrator vibrator=(Vibrator) m_targetView.getSystemService(Context.VIBRATOR_SERVICE); 
		vibrator.vibrate(milliseconds);//震动
		Log.e("111","shake" + milliseconds);
	}
	
	/**
	 * 过滤出第三方app
	 */
	public static boolean filterApp(ApplicationInfo info) {
		// Any app flagged FLAG_SYSTEM is excluded; updated system apps also carry that flag, so
		// they are excluded too.
		if ((info.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
			return false;
		}
		return true;
	}
	/**
	 * 获取用户安装的应用程序
	 * 通过PackageManager获取已安装的应用程序列表
	 * 下面使用ApplicationInfo接收各应用程序的信息,加入到列表中
	 * 通过flag区分出第三方软件(用户安装的软件)
	 */
	public static String GetInstallApps(){
		Log.e("111","GetInstallApps");
		PackageManager packageManager;
		List<PackageInfo> packageInfos;
		packageManager = m_targetView.getPackageManager();
		
		packageInfos = packageManager.getInstalledPackages(0);
		String strList = "";
		
		for (int i = 0; i < packageInfos.size(); i++) {
			PackageInfo packageInfo = packageInfos.get(i);
			// Packages with no versionName are skipped before the system filter runs.
			if( packageInfo.versionName == null )
				continue;
			if( filterApp(packageInfo.applicationInfo) == true) {	
				String appName = packageInfo.applicationInfo.loadLabel(m_targetView.getPackageManager()).toString();
				// Spaces are removed from the label, and entries are joined as package;label with
				// commas between them, for example com.a.b;MyApp,com.c.d;Notes.
				appName = appName.replaceAll(" ", "");
				String info = packageInfo.packageName + ";" + appName;
				
				if( strList.length()  == 0){
					strList = info;
				}else
					strList = strList + "," + info;
			}				
		}
		return strList;
   }
	/**
	 * A path that contains '/' is taken as a full path and copied to share.png in the external
	 * cache; any other value is taken as a file name under DCIM/Screenshots, where copyToPhoto
	 * writes.
	 */
	public static void doShareImage(String imageFilePath,String title,String subject){
		String newPath = null;
		if(imageFilePath != null && imageFilePath.contains("/")){
			
			File fileDir = m_frameTarget.getContext().getExternalCacheDir();
			// The name is fixed, so each share overwrites the previous copy.
			File shareFile = new File(fileDir,"share.png");	
			Log.d("share file type is",shareFile.getAbsolutePath());
			// try-with-resources closes both streams even when the copy fails.
			try (FileInputStream fileInputStream = new FileInputStream(imageFilePath);
				FileOutputStream fileoutput = new FileOutputStream(shareFile)) {
			
				byte[] buf = new byte[1024]; 
				int length = -1;
				while((length=fileInputStream.read(buf,0,buf.length)) != -1){
					fileoutput.write(buf, 0, length);
				}	
				fileoutput.flush();

			} catch (Exception ex) {
				// If the copy fails, nothing is shared.
				Log.e("ERROR",String.valueOf(ex.getMessage()));
				return;
			}		
			newPath = shareFile.getPath();
		}else{		
			String rootDir = null;   
		      
		    // 判断是否存在SD卡  
		    boolean sdCardExist = Environment.getExternalStorageState().equals(  
		            android.os.Environment.MEDIA_MOUNTED);   
		    // When storage is not mounted, newPath stays null and nothing is shared.
		    if (sdCardExist) {   
		        // 获取根目录   
		        String sdDir = Environment.getExternalStorageDirectory().getAbsolutePath();
		        if(sdDir.isEmpty()) {   
		        	return;
		        }   
		             
		        rootDir = sdDir + "/DCIM/Screenshots/";  
		        newPath = rootDir + imageFilePath;
		    }  
		}
		if(newPath != null && !newPath.isEmpty()){			
			try{
		        Intent shareIntent = new Intent(); 
		        shareIntent.setAction(Intent.ACTION_SEND); 
		        shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		        // The image is passed as a file Uri with read permission granted; title goes into
		        // the text extra and subject into the subject extra.
		        shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(newPath))); 
		        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		        shareIntent.putExtra(Intent.EXTRA_TEXT, title);
		        shareIntent.putExtra(Intent.EXTRA_SUBJECT, subject);		  
		        shareIntent.setType("image/*"); 
		        
		        Intent intent = Intent.createChooser(shareIntent, "Share");
		        m_targetView.startActivity(intent);
	        }catch(Exception ex){
	        	Log.e("ERROR",String.valueOf(ex.getMessage()));		        	
			}
	}
}
   
   /** 
    * 獲取用於儲存裝置的唯一識別 
    * <br/> 
    * 依次嘗試 wifi mac、imei、sn，都為空時返回空字串 
    * 
    * @return 設備id 
    */  
   public static String GetDeviceIdentify() {  
    	// Tries the Wi-Fi MAC, then the IMEI, then the SIM serial, and the first non-empty one is
    	// used, prefixed with its source; for example, MAC aa:bb:cc:dd:ee:ff gives
    	// wifiaabbccddeeff once the colons are removed.
    	String deviceId="";
    	try {
    		   WifiManager wifi = (WifiManager)FunctionLibrary.m_targetView.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		   WifiInfo info = wifi.getConnectionInfo();
		   if(info != null){
		    String mac = info.getMacAddress();
		    // From Android 6 every device reports the same placeholder MAC, so it is skipped.
		    if( mac!=null && mac.length()>0 && !mac.equals("02:00:00:00:00:00")){
		    	deviceId = "wifi"+mac;
		    	deviceId = deviceId.replaceAll(":", "");
		    	Log.e("111","deviceId:" + deviceId);
		    	return deviceId;
		    }
		   }
		   
		   TelephonyManager telephonyManager = (TelephonyManager)FunctionLibrary.m_targetView.getSystemService(Context.TELEPHONY_SERVICE);
		   // Without phone-state permission, getDeviceId throws a SecurityException; it is caught
		   // below and the method returns the empty string.
		   String id= telephonyManager.getDeviceId();
		    if(id!=null && id.length()>0){
		    	deviceId = "imei" + id;
		    	Log.e("111","deviceId:" + deviceId);
		    	return deviceId;
		    }
		    
		    id = telephonyManager.getSimSerialNumber();
		    if(id!=null && id.length()>0){
		    	deviceId = "sn" + id;
		    	Log.e("111","deviceId:" + deviceId);
		    	return deviceId;
		    }
   		} catch(Exception e) {   
       } 
		    // Empty when every source is empty or any lookup throws.
		    return "";
   }  
   
	public static void alert(final String message) {
		// A toast must be shown on the UI thread, so the call is posted there; before initData the
		// method does nothing.
		if(m_targetView != null) {
			m_targetView.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(m_targetView, message, Toast.LENGTH_SHORT).show();
				}
			});
		}
	}  

	public static void openWebUrl(String link){
		try {
			// Any Uri is accepted; if no app can view it, the exception is logged.
			Uri uri = Uri.parse(link);
			Intent intent = new Intent( Intent.ACTION_VIEW, uri );
			m_targetView.startActivity(intent);
		} catch (Exception e) {e.printStackTrace();}
	}

	private static final String MEM_INFO_PATH = "/proc/meminfo";
	public static final String MEMTOTAL = "MemTotal";
	public static final String MEMFREE = "MemFree";
	private static final String TAG = FunctionLibrary .class.getName();
	
	public static String getTotalMemory(){
		return getMemInfoIype(MEMTOTAL);
	}
	
	public static String getMemoryFree(){
		return getMemInfoIype(MEMFREE);
	}

	/**
	 * Values come from ActivityManager and are converted from bytes to megabytes as a float
	 * string; for example, 2147483648 bytes gives "2048.0". An unrecognised type returns "0.0".
	 */
	public static String getMemInfoIype(String memInfoType){
		try {
			ActivityManager am = (ActivityManager)Cocos2dxActivity.getContext().getSystemService(Context.ACTIVITY_SERVICE);
			ActivityManager.MemoryInfo oMemory = new ActivityManager.MemoryInfo();
			am.getMemoryInfo(oMemory);
			
			float M = 1024 * 1024;
			float memSizeMB = 0;
		
			if(MEMTOTAL.equals(memInfoType)){
				memSizeMB = oMemory.totalMem/M;
			}else if(MEMFREE.equals(memInfoType)){
				memSizeMB = oMemory.availMem/M;
			}
			return String.valueOf(memSizeMB);
		}catch(NoSuchMethodError ex){
			ex.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
			// A failure returns the text "null", not a null reference.
			return "null";
	}
	
	public static String getInternalToatalSpace(){
		//只是返回系统空间，不算sd卡的空间
		String root = Environment.getDataDirectory().getPath();
        Log.d(TAG,"root path is " + root);  
        // StatFs on the data directory measures the internal partition. The size is block count
        // times block size; for example, 1000000 blocks of 4096 bytes give 4096000000 bytes, which
        // Formatter renders in readable units.
        StatFs stat = new StatFs(root);  
        long blockSize = stat.getBlockSize();  
        long blockCount = stat.getBlockCount();  
        return Formatter.formatFileSize(Cocos2dxActivity.getContext(), blockCount * blockSize);
	}



	/* 获取版本名 */
	public static String getCurVersionName() {
		try {
			PackageInfo pi = m_targetView.getPackageManager().getPackageInfo(m_targetView.getPackageName(), PackageManager.GET_CONFIGURATIONS);
			String version = pi.versionName;
			return 	version;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "null";
	}
	

	/* 获取版本号 */
	public static int getCurVersionCode() {
		try {
			PackageInfo pi = m_targetView.getPackageManager().getPackageInfo(m_targetView.getPackageName(), PackageManager.GET_CONFIGURATIONS);
			// 0 signals that the lookup failed.
			return pi.versionCode;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}


	/**
	 * The ad hooks from here on have empty bodies; isFullAdFinished always returns false and
	 * getBannerHeight always returns 0.
	 */
	public static void showAppWall(){}

	public static void doRequestFullAd() { }

	public static void doShowFullAd(boolean nowFlag){			
	}
	
	public static boolean isFullAdFinished() {
			
		return false;
	}
	
	
	public static void setAdmobSecondaryIds(String id1, String id2) { }
	
	public static void setBannerIsTop(boolean b) {}

	public static void setBannerVisible(boolean visible) { }

	public static void setHorizontalAlignment(int align) { }

	public static float getBannerHeight() { return 0;}

	public static void startLoadAds() { }

	public static void onDestroy() {
	
	}

	/**
	 * Static native methods whose bodies live in native code, which must be loaded before they are
	 * called.
	 */
	public static native void onInterstitialClosed();
	
	public static native void onBannerShow();

	// 取在线参数
	public static String GetOnlineParam(String content){

		// Always returns "0", whatever content is passed.
		return "0";
	}
};
