/*
 * Robolectric tests that launch AppActivity, call the MyAlarmManager scheduling methods and fire
 * the alarms they arm, then check the alarm times, request codes and posted notifications. setUp
 * fetches the alarm and notification managers, their shadows and the preferences file that
 * switches and power values are written into. setLocalHour moves the default time zone so the real
 * clock reads a chosen hour, and restoreZone puts the zone back after each test. The helpers
 * alarm, fire and clearAlarms find, deliver and empty scheduled alarms by their intent action.
 */
package com.game.choaswar.uc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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

	/**
	 * Slot hours and request codes pair up by index: the lunch slot at 12 carries code 1 and the
	 * dinner slot at 18 carries code 2. The shop codes 6 to 9 match the notification ids checked
	 * later.
	 */
	private static final int[] MEAL = {12, 18}, MEAL_CODES = {1, 2};
	private static final int[] SHOP = {9, 12, 18, 21}, SHOP_CODES = {6, 7, 8, 9};

	/**
	 * The zone is captured when the test object is built, before any setLocalHour call, so
	 * restoreZone can undo the change.
	 */
	private final TimeZone zone = TimeZone.getDefault();
	private Application context;
	private AlarmManager alarmManager;
	private ShadowAlarmManager alarms;
	private NotificationManager manager;
	private ShadowNotificationManager notifications;
	private SharedPreferences settings;

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		alarms = shadowOf(alarmManager);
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
		// Only the hour changes and the minutes stay real. For example, wanting 10 while UTC reads
		// 3 gives offset 7, and the zone is "GMT+07:00".
		int offset = hour - Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
		// This wraps the offset into -12..+14. Wanting 2 at UTC 20 gives -18, which becomes +6.
		// Wanting 23 at UTC 1 gives 22, which becomes -2.
		offset = offset > 14 ? offset - 24 : offset < -12 ? offset + 24 : offset;
		TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", offset)));
	}

	/**
	 * Returns the first scheduled alarm whose saved intent has the given action, or null when none
	 * matches.
	 */
	private ShadowAlarmManager.ScheduledAlarm alarm(String action) {
		for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
			if (action.equals(shadowOf(alarm.operation).getSavedIntent().getAction()))
				return alarm;
		}
		return null;
	}

	/**
	 * Cancelling by each alarm's operation empties the shadow list, so the next schedule call is
	 * the only alarm counted.
	 */
	private void clearAlarms() {
		for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms())
			alarmManager.cancel(alarm.operation);
	}

	private void fire(String action) {
		alarms.fireAlarm(alarm(action));
		// fireAlarm only sends the broadcast. Idling the main looper delivers it to the receiver
		// before the caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * The alarm lies on the first of the slot hours after the current hour, else on tomorrow's
	 * first, and carries that slot's request code.
	 */
	private static void assertNextSlot(ShadowAlarmManager.ScheduledAlarm alarm, int[] slots, int[] codes) {
		Calendar expected = Calendar.getInstance();
		int hour = expected.get(Calendar.HOUR_OF_DAY);
		int slot = 0;
		// Slots at or before the current hour are skipped. At 12 the 12 slot is passed and the
		// alarm lands on 18. From 18 on, slot reaches the end of the array.
		while (slot < slots.length && slots[slot] <= hour)
			slot++;
		// Past the last slot, the alarm wraps to the first slot of the next day. For MEAL that is
		// 12 tomorrow with code 1.
		if (slot == slots.length) {
			slot = 0;
			expected.add(Calendar.DAY_OF_MONTH, 1);
		}
		expected.set(Calendar.HOUR_OF_DAY, slots[slot]);
		expected.set(Calendar.MINUTE, 0);
		expected.set(Calendar.SECOND, 0);
		expected.set(Calendar.MILLISECOND, 0);
		// The hour goes into the message so a failure in the 24-hour loop shows which hour broke.
		assertEquals("at " + hour, expected.getTimeInMillis(), alarm.triggerAtTime);
		assertEquals("at " + hour, codes[slot], shadowOf(alarm.operation).getSavedIntent().getIntExtra("requestCode", 0));
	}

	@Test
	public void launchArmsThreeReminders() {
		setLocalHour(10);
		Robolectric.setupActivity(AppActivity.class);
		assertEquals(3, alarms.getScheduledAlarms().size());
		assertNextSlot(alarm(MyAlarmManager.GET_POWER_ACTION), MEAL, MEAL_CODES);
		assertNextSlot(alarm(MyAlarmManager.SHOP_UPDATE_ACTION), SHOP, SHOP_CODES);
		// The power-full alarm repeats every six minutes rather than landing on a slot hour.
		assertEquals(6 * 60000, alarm(MyAlarmManager.POWER_FULL_ACTION).interval);
	}

	@Test
	public void everyHourArmsTheNextSlot() {
		// Every hour is covered, including hours equal to a slot hour, where the slot must be
		// skipped.
		for (int hour = 0; hour < 24; hour++) {
			setLocalHour(hour);
			clearAlarms();
			MyAlarmManager.scheduleGetPowerReceiver(context);
			MyAlarmManager.scheduleShopReceiver(context);
			assertNextSlot(alarm(MyAlarmManager.GET_POWER_ACTION), MEAL, MEAL_CODES);
			assertNextSlot(alarm(MyAlarmManager.SHOP_UPDATE_ACTION), SHOP, SHOP_CODES);
		}
	}

	@Test
	public void secondBackPressWithinTwoSecondsExits() throws InterruptedException {
		AppActivity activity = Robolectric.setupActivity(AppActivity.class);
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
		assertEquals(LanguageConstants.STR_EXITGAME_INFO, ShadowToast.getTextOfLatestToast());
		// Sleeping past the 2000 ms window makes the next press count as a first press again, so
		// it shows a second toast and does not finish. The press after it falls inside the window.
		Thread.sleep(2100);
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertFalse(activity.isFinishing());
		assertEquals(2, ShadowToast.shownToastCount());
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void bootAndUpdateRearmAll() {
		// Each broadcast on its own must re-arm all three alarms from an empty list.
		for (String action : new String[] {Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_PACKAGE_REPLACED}) {
			clearAlarms();
			context.sendBroadcast(new Intent(action));
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(action, 3, alarms.getScheduledAlarms().size());
		}
	}

	@Test
	public void firedMealAndShopAlarmsNotifyAndRearm() {
		setLocalHour(10);
		MyAlarmManager.scheduleGetPowerReceiver(context);
		// Scheduling at 10 armed lunch (code 1) and scheduling at 13 arms dinner (code 2).
		setLocalHour(13);
		MyAlarmManager.scheduleGetPowerReceiver(context);
		MyAlarmManager.scheduleShopReceiver(context);
		MyAlarmManager.schedulePowerFullReceiver(context);
		// The lunch alarm armed at 10 alone goes; dinner, shop and power full stay.
		MyAlarmManager.cancelReceiverById(context, 1);
		assertEquals(3, alarms.getScheduledAlarms().size());
		fire(MyAlarmManager.GET_POWER_ACTION);
		fire(MyAlarmManager.SHOP_UPDATE_ACTION);
		// After both alarms fire the count is still three, so each fired receiver's re-arm does
		// not add a fourth alarm. Firing at 13 posts dinner as id 2 and shop slot 18 as id 8.
		assertEquals(3, alarms.getScheduledAlarms().size());

		Notification dinner = notifications.getNotification(2);
		assertEquals("豪华晚餐", dinner.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("能吃是福。一顿豪华的体力大餐等着您。", dinner.extras.getString(Notification.EXTRA_TEXT));
		assertEquals(context.getString(R.string.app_name), dinner.tickerText);
		assertEquals(R.drawable.icon, dinner.getSmallIcon().getResId());
		assertEquals(AppActivity.class.getName(),
				shadowOf(dinner.contentIntent).getSavedIntent().getComponent().getClassName());
		assertEquals("商店刷新", notifications.getNotification(8).extras.getString(Notification.EXTRA_TITLE));

		manager.cancelAll();
		// The intent carries no requestCode extra, and the assertion expects it to post no
		// notification.
		context.sendBroadcast(new Intent(MyAlarmManager.GET_POWER_ACTION).setClass(context, NotificationReceiver.class));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, notifications.size());
	}

	@Test
	public void eachSwitchKeepsOnlyItsOwnSlotQuiet() {
		String[] keys = {"notify_get_power_first", "notify_get_power_second", "notify_update_shop_first",
				"notify_update_shop_second", "notify_update_shop_third", "notify_update_shop_forth"};
		// Each arming hour makes the next slot the matching one: 10 gives 12, 13 gives 18, 5 gives
		// 9 and 19 gives 21. ids holds those slots' codes.
		int[] armedAt = {10, 13, 5, 10, 13, 19};
		int[] ids = {1, 2, 6, 7, 8, 9};
		for (int off = 0; off < keys.length; off++) {
			// clear resets every preference, so only the one key turned off should suppress its
			// notification.
			settings.edit().clear().putBoolean(keys[off], false).commit();
			manager.cancelAll();
			for (int slot = 0; slot < keys.length; slot++) {
				setLocalHour(armedAt[slot]);
				clearAlarms();
				if (slot < 2) {
					MyAlarmManager.scheduleGetPowerReceiver(context);
					fire(MyAlarmManager.GET_POWER_ACTION);
				} else {
					MyAlarmManager.scheduleShopReceiver(context);
					fire(MyAlarmManager.SHOP_UPDATE_ACTION);
				}
			}
			for (int slot = 0; slot < keys.length; slot++)
				assertEquals(keys[off] + " " + ids[slot], slot != off, notifications.getNotification(ids[slot]) != null);
		}
	}

	private void setBackground() {
		ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(
				context.getPackageName(), 1, null);
		// Any importance other than foreground makes AppUtils.isBackground report true.
		process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
		shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE))
				.setProcesses(Collections.singletonList(process));
	}

	private boolean powerFullShows() {
		// Clearing first means id 10 shows only what this firing posted.
		manager.cancelAll();
		fire(MyAlarmManager.POWER_FULL_ACTION);
		return notifications.getNotification(10) != null;
	}

	@Test
	public void powerFullStaysQuietUnlessAllowed() {
		// Each assertion removes one blocker in turn: an unset max, the foreground state, the
		// switch and the hours 23 and 7. At 8 with all of them cleared, the notification shows.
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
		// With max 5 and cur 3, the first check raises cur to 4 with no notification. The second
		// reaches 5 and notifies. A third check right after stays quiet.
		settings.edit().putInt("max_power_value", 5).putInt("cur_power_value", 3).commit();
		assertFalse(powerFullShows());
		assertEquals(4, settings.getInt("cur_power_value", 0));
		assertTrue("the check that fills it", powerFullShows());
		assertEquals("体力已满", notifications.getNotification(10).extras.getString(Notification.EXTRA_TITLE));
		assertFalse("within 30 minutes", powerFullShows());
	}
}
