package ru.meltario.androsm;

/**
 * Listener for connectivity state monitors
 *
 */
public interface ConnectivityListener {

	public enum State {
		/**
		 * With wifi-only set, BitmapProvider downloads only in INET_WIFI.
		 */
		NO_INET, INET_WIFI, INET_OTHER
	}

	/** Called when network connectivity state changes */
	public void connectivityChanged(State newState);
}
