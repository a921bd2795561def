package com.game.choaswar.uc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.KeyEvent;

import java.util.Calendar;
import java.util.Collections;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RemindersTest {

	private static final String LUNCH = "豪华午餐";

	private final TimeZone zone = TimeZone.getDefault();
	private Application context;
	private ShadowAlarmManager alarms;
	private NotificationManager manager;
	private ShadowNotificationManager notifications;
	private SharedPreferences settings;

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
		manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		notifications = shadowOf(manager);
		settings = context.getSharedPreferences("UserDefault.xml", 0);
	}

	@After
	public void restoreZone() {
		TimeZone.setDefault(zone);
	}

	/** Picks a whole-hour zone in which the real clock reads the given local hour. */
	private static void setLocalHour(int hour) {
		int offset = hour - Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
		offset = offset > 14 ? offset - 24 : offset < -12 ? offset + 24 : offset;
		TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", offset)));
	}

	private ShadowAlarmManager.ScheduledAlarm alarm(String action) {
		for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
			if (action.equals(shadowOf(alarm.operation).getSavedIntent().getAction()))
				return alarm;
		}
		return null;
	}

	private void fire(String action) {
		alarms.fireAlarm(alarm(action));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The alarm lies on the first of the slot hours after the current hour, else on tomorrow's first. */
	private static void assertNextSlot(ShadowAlarmManager.ScheduledAlarm alarm, int[] slots) {
		Calendar expected = Calendar.getInstance();
		int hour = expected.get(Calendar.HOUR_OF_DAY);
		int slot = 0;
		while (slot < slots.length && slots[slot] <= hour)
			slot++;
		if (slot == slots.length) {
			slot = 0;
			expected.add(Calendar.DAY_OF_MONTH, 1);
		}
		expected.set(Calendar.HOUR_OF_DAY, slots[slot]);
		expected.set(Calendar.MINUTE, 0);
		assertEquals("at " + hour, expected.getTimeInMillis() / 60000, alarm.triggerAtTime / 60000);
	}

	@Test
	public void launchArmsThreeReminders() {
		setLocalHour(10);
		Robolectric.setupActivity(AppActivity.class);
		assertEquals(3, alarms.getScheduledAlarms().size());
		assertNextSlot(alarm(MyAlarmManager.GET_POWER_ACTION), new int[] {12, 18});
		assertNextSlot(alarm(MyAlarmManager.SHOP_UPDATE_ACTION), new int[] {9, 12, 18, 21});
		assertEquals(6 * 60000, alarm(MyAlarmManager.POWER_FULL_ACTION).interval);
	}

	@Test
	public void everyHourArmsTheNextSlot() {
		for (int hour = 0; hour < 24; hour++) {
			setLocalHour(hour);
			ShadowAlarmManager.reset();
			MyAlarmManager.scheduleGetPowerReceiver(context);
			MyAlarmManager.scheduleShopReceiver(context);
			assertNextSlot(alarm(MyAlarmManager.GET_POWER_ACTION), new int[] {12, 18});
			assertNextSlot(alarm(MyAlarmManager.SHOP_UPDATE_ACTION), new int[] {9, 12, 18, 21});
		}
	}

	@Test
	public void secondBackPressWithinTwoSecondsExits() throws InterruptedException {
		AppActivity activity = Robolectric.setupActivity(AppActivity.class);
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
		assertEquals(LanguageConstants.STR_EXITGAME_INFO, ShadowToast.getTextOfLatestToast());
		Thread.sleep(2100);
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertFalse(activity.isFinishing());
		assertEquals(2, ShadowToast.shownToastCount());
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void bootAndUpdateRearmAll() {
		for (String action : new String[] {Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_PACKAGE_REPLACED}) {
			ShadowAlarmManager.reset();
			context.sendBroadcast(new Intent(action));
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(action, 3, alarms.getScheduledAlarms().size());
		}
	}

	@Test
	public void firedMealAndShopAlarmsNotifyAndRearm() {
		setLocalHour(10);
		MyAlarmManager.scheduleGetPowerReceiver(context);
		MyAlarmManager.scheduleShopReceiver(context);
		fire(MyAlarmManager.GET_POWER_ACTION);
		fire(MyAlarmManager.SHOP_UPDATE_ACTION);
		assertEquals(2, alarms.getScheduledAlarms().size());

		Notification lunch = notifications.getNotification(1);
		assertEquals(LUNCH, lunch.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("中午不睡下午崩溃，记得领体力大餐哦。", lunch.extras.getString(Notification.EXTRA_TEXT));
		assertEquals(context.getString(R.string.app_name), lunch.tickerText);
		assertEquals(R.drawable.icon, lunch.getSmallIcon().getResId());
		assertEquals(AppActivity.class.getName(),
				shadowOf(lunch.contentIntent).getSavedIntent().getComponent().getClassName());
		assertEquals("商店刷新", notifications.getNotification(2).extras.getString(Notification.EXTRA_TITLE));

		manager.cancelAll();
		context.sendBroadcast(new Intent(MyAlarmManager.GET_POWER_ACTION).setClass(context, NotificationReceiver.class));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, notifications.size());
	}

	private void setBackground() {
		ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(
				context.getPackageName(), 1, null);
		process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
		shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE))
				.setProcesses(Collections.singletonList(process));
	}

	private boolean powerFullShows() {
		manager.cancelAll();
		fire(MyAlarmManager.POWER_FULL_ACTION);
		return notifications.getNotification(10) != null;
	}

	@Test
	public void powerFullStaysQuietUnlessAllowed() {
		setLocalHour(12);
		MyAlarmManager.schedulePowerFullReceiver(context);
		settings.edit().putInt("cur_power_value", 5).commit();
		assertFalse("max unset", powerFullShows());
		settings.edit().putInt("max_power_value", 5).commit();
		assertFalse("foreground", powerFullShows());
		setBackground();
		settings.edit().putBoolean("notify_power_full", false).commit();
		assertFalse("switched off", powerFullShows());
		settings.edit().putBoolean("notify_power_full", true).commit();
		setLocalHour(23);
		assertFalse("at 23", powerFullShows());
		setLocalHour(7);
		assertFalse("at 7", powerFullShows());
		setLocalHour(8);
		assertTrue("at 8", powerFullShows());
	}

	@Test
	public void powerFullCountsUpThenWaitsHalfAnHour() {
		setLocalHour(12);
		setBackground();
		MyAlarmManager.schedulePowerFullReceiver(context);
		settings.edit().putInt("max_power_value", 5).putInt("cur_power_value", 3).commit();
		assertFalse(powerFullShows());
		assertEquals(4, settings.getInt("cur_power_value", 0));
		settings.edit().putInt("cur_power_value", 5).commit();
		assertTrue(powerFullShows());
		assertEquals("体力已满", notifications.getNotification(10).extras.getString(Notification.EXTRA_TITLE));
		assertFalse("within 30 minutes", powerFullShows());
	}
}
