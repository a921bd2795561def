/*
 * Arms AlarmManager alarms that broadcast to NotificationReceiver: a power reminder at 12:00 or
 * 18:00, a shop refresh at 9, 12, 18 or 21 o'clock, and a power-full check repeating every six
 * minutes. The two fixed-slot methods each set one alarm for the next slot after now. The receiver
 * calls the same method again when that alarm fires, so the chain advances one slot at a time.
 * Every alarm carries title, content and requestCode extras that the receiver reads.
 * cancelReceiverById rebuilds the same action, class and request code to find a slot's alarm and
 * cancel it.
 */
package com.game.choaswar.uc;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.util.Calendar;

public class MyAlarmManager {
	
	// 领体力动作
	public static final String GET_POWER_ACTION = "com.twopoles.android.intent.GET_POWER";
	// 商店刷新动作
	public static final String SHOP_UPDATE_ACTION = "com.twopoles.android.intent.SHOP_UPDATE";
	// 体力充满动作
	public static final String POWER_FULL_ACTION = "com.twopoles.android.intent.POWER_FULL";
	
	// 设置领取体力定时器
	public static void scheduleGetPowerReceiver(Context context)
	{
        // Starts from now with seconds and milliseconds zeroed, so once the minutes are subtracted
        // below, the target lands exactly on the hour.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        int curHour = calendar.get(Calendar.HOUR_OF_DAY);
        int curMinute = calendar.get(Calendar.MINUTE);
        int requestCode = 0;
        Intent updateIntent = new Intent();
        
        // The branches are plain ifs, but each tests curHour, which is read before any add, so
        // exactly one runs. Example at 09:37: the minutes go back to 09:00 and 12 - 9 = 3 hours
        // are added, giving 12:00 today with code 1.
        if (curHour < 12)
        {
        	calendar.add(Calendar.MINUTE, -curMinute);
        	calendar.add(Calendar.HOUR_OF_DAY, 12 - curHour);
        	requestCode = 1;
        	updateIntent.putExtra("title", "豪华午餐");
        	updateIntent.putExtra("content", "中午不睡下午崩溃，记得领体力大餐哦。");
        	updateIntent.putExtra("requestCode", requestCode);
        }
        
        // Any time from 12:00 counts as past the first slot, so the next alarm is 18:00 with code
        // 2.
        if (curHour >= 12 && curHour < 18)
        {
        	calendar.add(Calendar.MINUTE, -curMinute);
        	calendar.add(Calendar.HOUR_OF_DAY, 18 - curHour);
        	requestCode = 2;
        	updateIntent.putExtra("title", "豪华晚餐");
        	updateIntent.putExtra("content", "能吃是福。一顿豪华的体力大餐等着您。");
        	updateIntent.putExtra("requestCode", requestCode);
        }
        
        if (curHour >= 18)
        {
        	calendar.add(Calendar.MINUTE, -curMinute);
        	// The hour offset is negative here and the day is added afterwards. Example at 20:15:
        	// back to 20:00, minus 8 hours gives 12:00, plus one day gives 12:00 tomorrow with
        	// code 1 again.
        	calendar.add(Calendar.HOUR_OF_DAY, 12 - curHour);
        	calendar.add(Calendar.DAY_OF_MONTH, 1);
        	requestCode = 1;
        	updateIntent.putExtra("title", "豪华午餐");
        	updateIntent.putExtra("content", "中午不睡下午崩溃，记得领体力大餐哦。");
        	updateIntent.putExtra("requestCode", requestCode);
        }
        
        // 下次触发的时间
        long firstime = calendar.getTimeInMillis();
        
        // The action, the receiver class and the request code together identify this alarm, and
        // cancelReceiverById must build the same three to match it.
        updateIntent.setClass(context, NotificationReceiver.class);
        updateIntent.setAction(GET_POWER_ACTION);
        
        // Each slot has its own request code (lunch 1, dinner 2; shop 6-9; power full 10), which the
        // receiver reads to pick the slot's switch. Extras are not part of PendingIntent matching,
        // and with flags 0 an existing match keeps its original extras, so the codes keep them apart.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, requestCode, updateIntent, 0); 
        AlarmManager am=(AlarmManager)context.getSystemService(Context.ALARM_SERVICE); 
        // Drops any alarm set with a matching PendingIntent, so each slot has at most one pending.
        am.cancel(pendingIntent);
        // RTC_WAKEUP uses wall-clock time and wakes the device. The alarm fires once, so the next
        // slot is set only when the receiver calls this method again.
        am.set(AlarmManager.RTC_WAKEUP, firstime, pendingIntent);// 设定
	}
	
	// 设置商店刷新定时器
	public static void scheduleShopReceiver(Context context)
	{
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        int curHour = calendar.get(Calendar.HOUR_OF_DAY);
        int curMinute = calendar.get(Calendar.MINUTE);
        int requestCode = 0;
        Intent updateIntent = new Intent();
        // Slots at 9, 12, 18 and 21 o'clock map to codes 6 to 9, and the alarm is set for the next
        // slot after the current hour.
        if (curHour < 9)
        {
        	calendar.add(Calendar.MINUTE, -curMinute);
        	calendar.add(Calendar.HOUR_OF_DAY, 9 - curHour);
        	requestCode = 6;
        	updateIntent.putExtra("title", "商店刷新");
        	updateIntent.putExtra("content", "买买买。商店货物已刷新。");
        	updateIntent.putExtra("requestCode", requestCode);
        }
        
        if (curHour >= 9 && curHour < 12)
        {
        	calendar.add(Calendar.MINUTE, -curMinute);
        	calendar.add(Calendar.HOUR_OF_DAY, 12 - curHour);
        	requestCode = 7;
        	updateIntent.putExtra("title", "商店刷新");
        	updateIntent.putExtra("content", "买买买。商店货物已刷新。");
        	updateIntent.putExtra("requestCode", requestCode);
        }
        
        if (curHour >= 12 && curHour < 18)
        {
        	calendar.add(Calendar.MINUTE, -curMinute);
        	calendar.add(Calendar.HOUR_OF_DAY, 18 - curHour);
        	requestCode = 8;
        	updateIntent.putExtra("title", "商店刷新");
        	updateIntent.putExtra("content", "买买买。商店货物已刷新。");
        	updateIntent.putExtra("requestCode", requestCode);
        }
        
        if (curHour >= 18 && curHour < 21)
        {
        	calendar.add(Calendar.MINUTE, -curMinute);
        	calendar.add(Calendar.HOUR_OF_DAY, 21 - curHour);
        	requestCode = 9;
        	updateIntent.putExtra("title", "商店刷新");
        	updateIntent.putExtra("content", "买买买。商店货物已刷新。");
        	updateIntent.putExtra("requestCode", requestCode);
        }
        
        if (curHour >= 21)
        {
        	calendar.add(Calendar.MINUTE, -curMinute);
        	// Example at 22:05: back to 22:00, then 9 - 22 = -13 hours gives 09:00 today, and one
        	// added day gives 09:00 tomorrow with code 6.
        	calendar.add(Calendar.HOUR_OF_DAY, 9 - curHour);
        	calendar.add(Calendar.DAY_OF_MONTH, 1);
        	requestCode = 6;
        	updateIntent.putExtra("title", "商店刷新");
        	updateIntent.putExtra("content", "买买买。商店货物已刷新。");
        	updateIntent.putExtra("requestCode", requestCode);
        }
        
        // 下次触发的时间
        long firstime = calendar.getTimeInMillis();
        
        updateIntent.setClass(context, NotificationReceiver.class);
        updateIntent.setAction(SHOP_UPDATE_ACTION);
        // Same cancel-then-set as the power reminder; the receiver calls this method again after
        // each refresh alarm fires.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, requestCode, updateIntent, 0); 
        AlarmManager am=(AlarmManager)context.getSystemService(Context.ALARM_SERVICE); 
        am.cancel(pendingIntent);
        am.set(AlarmManager.RTC_WAKEUP, firstime, pendingIntent);// 设定
	}
	
	// 设置体力充满定时器
	public static void schedulePowerFullReceiver(Context context)
	{
		// Unlike the fixed slots, this alarm has one constant request code and no computed target
		// time; the receiver decides on each firing whether to notify.
		Intent updateIntent = new Intent();
	    updateIntent.setClass(context, NotificationReceiver.class);
	    updateIntent.setAction(POWER_FULL_ACTION);
	    updateIntent.putExtra("title", "体力已满");
	    updateIntent.putExtra("content", "英雄的大刀已饥渴难耐了！");
	    
	    final int requestCode = 10;
	    updateIntent.putExtra("requestCode", requestCode);
	    PendingIntent pendingIntent = PendingIntent.getBroadcast(context, requestCode, updateIntent, 0); 
	    AlarmManager am=(AlarmManager)context.getSystemService(Context.ALARM_SERVICE); 
	    // Clears any earlier repeat first. The new one fires first at the current time and then
	    // every 6 * 60000 = 360000 ms, so the receiver never re-arms it.
	    am.cancel(pendingIntent);
	    // 六分钟一次
	    am.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), 6 * 60000, pendingIntent);// 设定
	}
	
	/**
	 * Picks the action from the id range: below 6 the power reminder, 6 to 9 the shop refresh, 10
	 * and up the power-full check. For example, id 7 rebuilds the shop intent with code 7. Extras
	 * are left out because they take no part in matching.
	 */
	public static void cancelReceiverById(Context context, int id)
	{
		Intent updateIntent = new Intent();
        updateIntent.setClass(context, NotificationReceiver.class);
        updateIntent.setAction(id < 6 ? GET_POWER_ACTION : id < 10 ? SHOP_UPDATE_ACTION : POWER_FULL_ACTION);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, id, updateIntent, 0); 
        AlarmManager am=(AlarmManager)context.getSystemService(Context.ALARM_SERVICE); 
        // Only the alarm is cancelled; a notification already posted under that id stays.
        am.cancel(pendingIntent);
	}
}
