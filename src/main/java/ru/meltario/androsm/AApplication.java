/*
 * Runs once at process start: it loads setting names from resources, then calls Utils.init().
 */
package ru.meltario.androsm;

import android.app.Application;

public class AApplication extends Application {
	
	@Override
	public void onCreate() {
		SettingsActivity.loadNames(this.getResources(), this.getApplicationContext());
		Utils.init();
	}
	
}
