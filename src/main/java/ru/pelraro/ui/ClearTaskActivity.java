/*
 * Relaunches the main screen in a new, cleared task and finishes at once, flagging itself as
 * running meanwhile.
 */
package ru.pelraro.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Starts the app again in a fresh task, from the launcher.
 */
public class ClearTaskActivity extends Activity {
	/**
	 * True from onCreate until onDestroy; BaseMailActivity reads it through isClearTaskRunning.
	 */
	private static boolean sRunning;

	static boolean isRunning() {
		return sRunning;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sRunning = true;
		startActivity(new Intent(this, SlideStackActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
		finish();
	}

	@Override
	protected void onDestroy() {
		sRunning = false;
		super.onDestroy();
	}
}
