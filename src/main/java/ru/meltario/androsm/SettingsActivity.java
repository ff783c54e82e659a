/*
 * Preference screen plus static holders for preference keys and app-wide flags. loadNames must run
 * before any key is used: it fills the key strings from resources and reads the debug flag.
 * onCreate relies on the two button keys to attach click handlers that open the tracks screen and
 * the bundle list screen. GLOBAL_DEBUG is reread when this screen pauses, so an edited debug
 * setting applies once the user leaves it.
 */
package ru.meltario.androsm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import ru.meltario.androsm.tracking.TracksActivity;

public class SettingsActivity extends PreferenceActivity{
	
	public static String PREF_NETWORK_OFFLINE, PREF_NETWORK_ONLYWIFI, PREF_NETWORK_RESPECT_CACHE, PREF_APPEARENCE_KEEPBACKLIGHT, PREF_APPEARENCE_SHOWORIENTATION, PREF_APPEARENCE_ZOOMBYSPEED, PREF_DEBUGGING;
	
	public static String BT_TRACKS_MANAGE, BT_STORE_MANAGE;
	
	public static boolean GLOBAL_DEBUG;
	
	public static int NETWORK_TIMEOUT=20*1000;
	
	public static void loadNames(Resources res, Context ctx){
		PREF_NETWORK_OFFLINE=res.getString(R.string.pref_network_offline);
		PREF_NETWORK_ONLYWIFI=res.getString(R.string.pref_network_onlywifi);
		PREF_NETWORK_RESPECT_CACHE=res.getString(R.string.pref_network_respect_cache);
		PREF_APPEARENCE_KEEPBACKLIGHT=res.getString(R.string.pref_appearence_keepbacklight);
		PREF_APPEARENCE_SHOWORIENTATION=res.getString(R.string.pref_appearence_showorientation);
		PREF_APPEARENCE_ZOOMBYSPEED=res.getString(R.string.pref_appearence_zoombyspeed);
		PREF_DEBUGGING=res.getString(R.string.pref_debugging);
		BT_TRACKS_MANAGE=res.getString(R.string.pref_button_tracks_manage);
		BT_STORE_MANAGE=res.getString(R.string.pref_button_store_manage);
		
		// Seeds the debug flag from stored preferences, defaulting to false when it was never set.
		GLOBAL_DEBUG=getSharedPref(ctx).getBoolean(PREF_DEBUGGING, false);
	}
	
	/**
	 * Always uses the application context's default preferences, so every caller reaches the same
	 * store whatever Context it holds.
	 */
	public static SharedPreferences getSharedPref(Context ctx){
		return PreferenceManager.getDefaultSharedPreferences(ctx.getApplicationContext());
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.settings);
		
		// Looks the button up by the key set in loadNames. Returning true marks the click as
		// handled.
		findPreference(BT_TRACKS_MANAGE).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener(){
			@Override
			public boolean onPreferenceClick(Preference preference) {
				final Intent ii = new Intent(SettingsActivity.this, TracksActivity.class);
				startActivity(ii);
				return true;
			}
		});
		
		
		findPreference(BT_STORE_MANAGE).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener(){
			@Override
			public boolean onPreferenceClick(Preference preference) {
				final Intent ii = new Intent(SettingsActivity.this, BundleListActivity.class);
				startActivity(ii);
				return true;
			}
		});
	}

	@Override
	protected void onPause() {
		// Refreshes the static flag from storage so that a change made on this screen is seen by
		// code that reads GLOBAL_DEBUG.
		GLOBAL_DEBUG=getSharedPref(this).getBoolean(PREF_DEBUGGING, false);
		
		super.onPause();
	}
	
	

	
	
}
