/*
 * Static helpers for the app: converting speeds between m/s and km/h and formatting them, logging
 * to the Android log and showing toasts, both gated by LOG_LEVEL, and reading streams or HTTP
 * responses into strings. init must run before any logging or toast method, because isLogged reads
 * LOG_LEVEL.
 */
package ru.meltario.androsm;

import android.app.Activity;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.logging.Level;

import ru.bridelix.tilemaps.LatLon;

public class Utils {

	/**
	 * Threshold for every log and toast call below, set only by init.
	 */
	public static Level LOG_LEVEL;
	
	public static void init(){
		LOG_LEVEL = Level.SEVERE; //by default show only severe errors
		if(SettingsActivity.GLOBAL_DEBUG){
			LOG_LEVEL = Level.ALL;
		}
	}
	
	/**
	 * Compares java.util.logging level values, so with SEVERE (1000) a FINE (500) call fails and
	 * logi stays silent.
	 */
	private static boolean isLogged(Level level){
		return (level.intValue()>=LOG_LEVEL.intValue());
	}
	
	/**
	 * Read once when the class loads and used for both the connect and read timeouts in loadUrl.
	 */
	private static int timeout = SettingsActivity.NETWORK_TIMEOUT;

	/**
	 * Multiplies before dividing to keep integer precision: 10 m/s gives 360/10 = 36, while 7 m/s
	 * gives 252/10 = 25 after truncation.
	 */
	public static int mps2kmph(int speed) {
        return speed*36/10;
    }

	public static double mps2kmph(double speed) {
        return speed*3.6;
    }

    /**
     * Truncates as well: 100 km/h gives 1000/36 = 27 rather than 27.78.
     */
    public static int kmph2mps(int speed) {
        return speed*10/36;
    }

    public static double kmph2mps(double speed) {
        return speed/3.6;
    }
	
	public static String formatSpeed(int speed){
		return mps2kmph(speed)+" km/h";
	}
	
	public static String formatSpeed(double speed){
		return String.format("%.1f km/h", mps2kmph(speed));
	}

	public static double fromMps(double speed) {
		return mps2kmph(speed);
	}

	public static String getSpeedUnitString() {
		return "km/h";
	}
	
	public static String formatLatLon(LatLon rpt){
		return String.format("%.4f/%.4f", rpt.lat, rpt.lon);
	}

	public static void logi(String val) {
		if(isLogged(Level.FINE))
			Log.i("androsm", val);
	}
	
	public static void logw(String val) {
		if(isLogged(Level.WARNING))
			Log.w("androsm", val);
	}
	
	public static void logw(String val, Throwable e) {
		if(isLogged(Level.WARNING))
			Log.w("androsm", val, e);
	}
	
	public static void logd(String val) {
		if(isLogged(Level.FINER))
			Log.d("androsm", val);
	}
	
	public static void logv(String val) {
		if(isLogged(Level.FINEST))
			Log.v("androsm", val);
	}

	/**
	 * The toast also needs FINE to pass, so it appears only when init set ALL in debug mode.
	 */
	public static void loge(String val, Throwable ex) {
		if(isLogged(Level.SEVERE)){
			
			if(isLogged(Level.FINE))
				toast(val+":"+ex);
			Log.e("androsm", val, ex);
		}
	}
	
	public static void loge(String val) {
		if(isLogged(Level.SEVERE)){
			if(isLogged(Level.FINE))
				toast(val);
			Log.e("androsm", val);
		}
	}
	
	/**
	 * Posting through runOnUiThread lets this be called from worker threads; any failure is only
	 * logged as a warning.
	 */
	public static void toast(final Activity ctx, final String text) {
		if(isLogged(Level.FINE))
			Utils.logi("toast:"+text);
		try {
			ctx.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(ctx, text, Toast.LENGTH_LONG).show();
				}
			});
		} catch (Throwable e) {
			Log.w("androsm", "There was an error tying to show toast:", e);
		}
	}
	
	@Deprecated 
	public static void toast(final String text) {
		if(isLogged(Level.FINE))
			Utils.logi("toast:"+text);
		try {
			AMainActivity.getInstance().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(AMainActivity.getInstance(), text, Toast.LENGTH_LONG).show();
				}
			});
		} catch (Throwable e) {
			Log.w("androsm", "There was an error tying to show toast:", e);
		}
	}
	
	/**
	 * Copies in 1 KB chunks until read returns -1; it neither flushes nor closes either stream.
	 */
	public static void copyStream(OutputStream out, InputStream in) throws IOException{
		byte[] pBuffer=new byte[1024];
		do{
			int c = in.read(pBuffer);
			if(c==-1)
				break;
			out.write(pBuffer,0,c);
		}while(true);
	}
	
	/**
	 * Fails with IOException on connection errors or when a timeout expires; the finally block
	 * closes the input stream even if reading fails.
	 */
	public static String loadUrl(String url) throws IOException{
		URL mUrl = new URL(url);

		HttpURLConnection conn = (HttpURLConnection) mUrl.openConnection();

		conn.setConnectTimeout(timeout);
		conn.setReadTimeout(timeout);
		conn.connect();

		InputStream in = conn.getInputStream();
		try {
			return streamToString(in);
		} finally {
			in.close();
		}
	}
	
	public static String streamToString(InputStream is) throws IOException{
		// InputStreamReader decodes with the platform default charset.
		return readerToString(new InputStreamReader(is));
	}

	/**
	 * Reads all available input from reader "rd" and returns it as
	 * a string.
	 * 
	 * @param rd input reader 
	 * @return string
	 * @throws IOException
	 */
	public static String readerToString(Reader rd) throws IOException{
		BufferedReader reader;
		// Reuses an existing BufferedReader to avoid wrapping it a second time.
		if(!(rd instanceof BufferedReader)){
			reader = new BufferedReader(rd);
		}else{
			reader = (BufferedReader)rd;
		}
		
		StringBuilder sb = new StringBuilder();
		while(true){
			String line = reader.readLine();
			if(line==null){
				break;
			}
			// Every line gets "\n", so CRLF endings become LF and the result always ends with a
			// newline, while empty input yields "".
			sb.append(line).append("\n");
		}
		return sb.toString();
	}


}
