package com.game.choaswar.uc;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.Toast;

/**
 * The game's activity, and the target of every notification. The engine that draws the game is
 * not part of this project.
 */
public class AppActivity extends Activity {

	// 上次按返回键的时间
	private long exitTime = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MyAlarmManager.scheduleGetPowerReceiver(this);
		MyAlarmManager.scheduleShopReceiver(this);
		MyAlarmManager.schedulePowerFullReceiver(this);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			// 两秒内再按一次返回键退出
			if (System.currentTimeMillis() - exitTime > 2000)
			{
				Toast.makeText(this, LanguageConstants.STR_EXITGAME_INFO, Toast.LENGTH_SHORT).show();
				exitTime = System.currentTimeMillis();
			}
			else
			{
				finish();
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
