/*
 * Saves state into preferences on pause and restores it on resume.
 */
package ru.meltario.androsm;

import android.content.SharedPreferences;

public interface Pausable {
	void pause(SharedPreferences.Editor prefs);
	void resume(SharedPreferences prefs);
}
