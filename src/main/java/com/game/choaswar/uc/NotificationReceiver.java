/*
 * Handles the alarm broadcasts set by MyAlarmManager, plus boot-completed and package-replaced,
 * and decides for each action whether to post a notification. Boot and reinstall re-arm all three
 * alarms. A fired power or shop alarm is checked against its slot's on/off flag in the
 * UserDefault.xml preferences, and then the next slot is armed. The repeating power-full alarm
 * passes a chain of gates that use a stored power counter and last-shown time in the same
 * preferences. Notifications use the request code as their id and open AppActivity when tapped.
 */
package com.game.choaswar.uc;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.app.NotificationCompat;

import com.game.choaswar.uc.utils.AppUtils;

import java.util.Calendar;

public class NotificationReceiver extends BroadcastReceiver{
	
	/**
	 * Name of the preferences file that holds every flag, the power values and the last-shown
	 * time.
	 */
	private static final String FILENAME = "UserDefault.xml";
	
	@Override  
    public void onReceive(Context context, Intent intent)
	{  
		String title = intent.getStringExtra("title");
		String content = intent.getStringExtra("content");
		// 0 is the default when the extra is absent, and every should-show check returns false for
		// it.
		int requestCode = intent.getIntExtra("requestCode", 0);
		String action = intent.getAction();
		// Scheduled alarms do not survive a reboot, so boot and app replacement arm all three
		// again.
		if (action.equals(Intent.ACTION_BOOT_COMPLETED) || action.equals(Intent.ACTION_PACKAGE_REPLACED))
		{
			MyAlarmManager.scheduleGetPowerReceiver(context);
			MyAlarmManager.scheduleShopReceiver(context);
			MyAlarmManager.schedulePowerFullReceiver(context);
		}
		else if (action.equals(MyAlarmManager.GET_POWER_ACTION))
		{
			if (shouldShowGetPowerNotification(context, requestCode))
				showNotification(context, title, content, requestCode);
			// Re-arming happens even when the notice is switched off, so the chain of one-shot
			// alarms keeps going.
			MyAlarmManager.scheduleGetPowerReceiver(context);
		}
		else if (action.equals(MyAlarmManager.SHOP_UPDATE_ACTION))
		{
			if (shouldShowShopUpdateNotification(context, requestCode))
				showNotification(context, title, content, requestCode);
			MyAlarmManager.scheduleShopReceiver(context);
		}
		else if (action.equals(MyAlarmManager.POWER_FULL_ACTION))
		{
			// No re-arm here, since this alarm repeats on its own.
			if (shouldShowPowerFullNotification(context, requestCode))
			{
				showNotification(context, title, content, requestCode);
				// The time is saved only after posting; this starts the 30-minute quiet window
				// checked on later firings.
				saveShowPowerTime(context);
			}
		}
	}
	
    private void showNotification(Context context, String title, String content, int requestCode) {
        // The PendingIntent uses the slot's request code, and notify below uses it as the id. A
        // new notice from the same slot therefore replaces the old one, while different slots stay
        // apart.
        Intent intent = new Intent(context, AppActivity.class);
        NotificationManager mNotificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);      
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);
        mBuilder.setContentTitle(title)     // 设置通知栏标题    
            .setContentText(content) // 设置通知栏显示内容 
            .setContentIntent(PendingIntent.getActivity(context, requestCode, intent, 0))   
            .setTicker(context.getString(R.string.app_name)) // 通知首次出现在通知栏，带上升动画效果的        
            .setWhen(System.currentTimeMillis())// 通知产生的时间，会在通知信息里显示        
            .setAutoCancel(true)   // 点击后自动取消 
            .setOngoing(false)     // ture，设置他为一个正在进行的通知。他们通常是用来表示一个后台任务,用户积极参与(如播放音乐)或以某种方式等待,因此占用设备(如一个文件下载,同步操作,主动网络连接)    
            .setDefaults(Notification.DEFAULT_SOUND)  
            .setSmallIcon(R.drawable.icon);
        mNotificationManager.notify(requestCode, mBuilder.build());
    }
    
  private boolean shouldShowGetPowerNotification(Context context, int notifyID) {
    	
    	if (notifyID == 0)
    		return false;
    	
    	String strNotifyId = "";
    	// Codes 1 and 2 pick the flags for the 12:00 and 18:00 slots.
    	switch (notifyID){
    	case 1:
    		strNotifyId = "notify_get_power_first";
    		break;
    	case 2:
    		strNotifyId = "notify_get_power_second";
    		break;		
    	}
    	SharedPreferences share = context.getSharedPreferences(FILENAME, Context.MODE_PRIVATE);
    	// A missing flag reads as true, so notices stay on until false is stored.
    	return share.getBoolean(strNotifyId, true);
  }
    
  private boolean shouldShowShopUpdateNotification(Context context, int notifyID) {
  	
  	if (notifyID == 0)
  		return false;
  	
  	String strNotifyId = "";
  	// Codes 6 to 9 pick the flags for the 9, 12, 18 and 21 o'clock refreshes; a missing flag reads
  	// as true.
  	switch (notifyID){
  	case 6:
  		strNotifyId = "notify_update_shop_first";
  		break;
  	case 7:
  		strNotifyId = "notify_update_shop_second";
  		break;
  	case 8:
  		strNotifyId = "notify_update_shop_third";
  		break;
  	case 9:
  		strNotifyId = "notify_update_shop_forth";
  		break;
  	}
  	SharedPreferences share = context.getSharedPreferences(FILENAME, Context.MODE_PRIVATE);
  	return share.getBoolean(strNotifyId, true);
}
  
  private boolean shouldShowPowerFullNotification(Context context, int notifyID) {
	  	
	  	if (notifyID == 0)
	  		return false;
	  	
	  	// Returns false, before any counter change, unless AppUtils.isBackground returns true.
	  	if (!AppUtils.isBackground(context))
	  		return false;
	  	
	  	String strPowerId = "cur_power_value";
	  	String strMaxPowerId = "max_power_value";
	  	String strNotifyId = "notify_power_full";
	  	SharedPreferences share = context.getSharedPreferences(FILENAME, Context.MODE_PRIVATE);
	  	int curPower = share.getInt(strPowerId, 0);
	  	int maxPower = share.getInt(strMaxPowerId, 0);
	  	boolean isNotifyOpen = share.getBoolean(strNotifyId, true);
	  	
	  	if (!isNotifyOpen)
	  		return false;
	  	
	  	// With no max stored, the default 0 ends the check here.
	  	if (maxPower <= 0)
	  		return false;
	  	
	  	Calendar calendar = Calendar.getInstance();
        int curHour = calendar.get(Calendar.HOUR_OF_DAY);
        // Allowed hours are 8 through 22 inclusive: 22:59 passes, while 23:00 and 07:59 do not.
        if (curHour < 8 || curHour > 22)
        {
        	return false;
        }
        
        // 距上次提醒不足30分钟则不再提醒
        long showTime = getShowPowerTime(context);
        long curTime = System.currentTimeMillis();
        // 30 * 60000 = 1800000 ms. With no saved time the default 0 makes the gap huge, so the
        // first check passes.
        if (curTime - showTime <= 30 * 60000)
        {
        	return false;
        }
        
        // Each passing check adds one power, and the check that reaches max shows the notice.
        if (curPower < maxPower)
        {
        	share.edit().putInt(strPowerId, ++curPower).commit();
        }
        
        // Example with max 60 and a stored 58: a passing check stores 59 and returns false; six
        // minutes later the next one stores 60 and returns true. At max the value stays put, and
        // the notice repeats whenever the 30-minute gap has passed.
        return curPower >= maxPower;
}
  
  private void saveShowPowerTime(Context context) {
	  	
	  	String strShowPowerTimeId = "show_power_full_time";
	  	SharedPreferences share = context.getSharedPreferences(FILENAME, Context.MODE_PRIVATE);
	  	// commit writes synchronously, so the time is stored before the next firing reads it
	  	// through getShowPowerTime.
	  	share.edit().putLong(strShowPowerTimeId, System.currentTimeMillis()).commit();
}
  
  private long getShowPowerTime(Context context) {
	  	
	  	String strShowPowerTimeId = "show_power_full_time";
	  	SharedPreferences share = context.getSharedPreferences(FILENAME, Context.MODE_PRIVATE);
	  	return share.getLong(strShowPowerTimeId, 0);
}
}
