/*
 * Screen listing the headers kept by TrackManager. A context menu displays, renames, deletes or
 * exports a track, and an options menu imports GPX. Each list position is used directly as the
 * track's index in the manager, which holds because refresh builds one row per header in list
 * order. Actions that change the headers call refresh again, either directly or through the
 * refresher passed to the rename dialog.
 */
package ru.meltario.androsm.tracking;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.meltario.androsm.AMainActivity;
import ru.meltario.androsm.R;
import ru.meltario.androsm.Utils;

/**
 * Lists saved tracks: display, rename, delete, export and import
 */
public class TracksActivity extends ListActivity {
	private TrackManager tm;

	/**
	 * Handed to askForName so the list is rebuilt once a renamed track has been saved.
	 */
	private final Runnable refresher = new Runnable() {
		@Override
		public void run() {
			refresh();
		}
	};

	@Override
	public void onCreate(Bundle savedState) {
		super.onCreate(savedState);
		setContentView(R.layout.tracks_window);
		tm = TrackManager.getInstance(this);
		registerForContextMenu(getListView());
		refresh();
	}

	/**
	 * Builds a new adapter from scratch each time rather than updating rows in place.
	 */
	private void refresh() {
		List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
		DateFormat df = DateFormat.getDateTimeInstance();
		for (Track.TrackHeader hh : tm.getHeaders()) {
			Map<String, String> row = new HashMap<String, String>();
			row.put("title", hh.name);
			// Date takes hh.date as milliseconds, and the row text combines the formatted date and
			// the point count through a resource string.
			row.put("desc", getString(R.string.lbl_tracks_item_desc, df.format(new Date(hh.date)), hh.pointCount));
			rows.add(row);
		}
		setListAdapter(new SimpleAdapter(this, rows, R.layout.item_tracks,
				new String[] { "title", "desc" },
				new int[] { R.id.item_tracks_lbl_title, R.id.item_tracks_lbl_desc }));
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		getMenuInflater().inflate(R.menu.tracks_context, menu);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Final so the delete dialog's callback, which runs later, uses the position chosen when
		// the menu was opened.
		final int index = ((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).position;
		switch (item.getItemId()) {
		case R.id.menu_item_tracks_display:
		{
			Intent ii = new Intent(this, AMainActivity.class);
			ii.putExtra(AMainActivity.CMD_LOAD_TRACK, index);
			// With CLEAR_TOP and SINGLE_TOP, activities above an existing map screen are closed,
			// and that screen receives the intent instead of a new one being created.
			ii.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(ii);
			return true;
		}
		case R.id.menu_item_tracks_rename:
		{
			Track track = tm.findTrack(index);
			if (track != null)
				tm.askForName(this, track, refresher);
			else
				Toast.makeText(this, R.string.err, Toast.LENGTH_LONG).show();
			return true;
		}
		case R.id.menu_item_tracks_delete:
		{
			new AlertDialog.Builder(this)
				.setMessage(R.string.lbl_tracks_delete_confirm)
				.setPositiveButton(R.string.str_yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						tm.deleteTrack(index);
						refresh();
					}
				})
				.setNegativeButton(R.string.str_no, null)
				.show();
			return true;
		}
		case R.id.menu_item_tracks_export:
		{
			Track track = tm.findTrack(index);
			// Exports go to an AndrOSM folder in external storage, which is created if missing.
			File dir = new File(Environment.getExternalStorageDirectory(), "AndrOSM");
			try {
				// A missing track and an unusable folder both become an IOException, so a single
				// catch shows the error toast.
				if (track == null || !(dir.isDirectory() || dir.mkdirs()))
					throw new IOException("can't export track " + index + " to " + dir);
				File ff = new File(dir, track.getHeader().filename + ".gpx");
				track.exportGpx(ff);
				Toast.makeText(this, ff.getPath(), Toast.LENGTH_LONG).show();
			} catch (IOException ex) {
				Utils.loge("TracksActivity: export", ex);
				Toast.makeText(this, R.string.err, Toast.LENGTH_LONG).show();
			}
			return true;
		}
		default:
			return super.onContextItemSelected(item);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.tracks_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() != R.id.menu_item_tracks_import)
			return super.onOptionsItemSelected(item);
		final EditText path = new EditText(this);
		new AlertDialog.Builder(this)
			.setTitle(R.string.lbl_tracks_import_title)
			.setMessage(R.string.lbl_tracks_import_desc)
			.setView(path)
			.setPositiveButton(R.string.str_ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The trimmed text is taken as a path, and a relative path resolves against
					// the process's working directory.
					importFile(new File(path.getText().toString().trim()));
				}
			})
			.setNegativeButton(R.string.str_cancel, null)
			.show();
		return true;
	}

	private void importFile(File ff) {
		int count = 0;
		try {
			InputStream is = new FileInputStream(ff);
			try {
				count = tm.importTracks(is, ff.getName());
			} finally {
				is.close();
			}
		} catch (IOException ex) {
			Utils.loge("TracksActivity: import " + ff, ex);
		}
		// A count of 0 stands for every failure alike (a file that can't be opened, content that
		// gives no tracks, or no track saved), so all of them show the same error. The list is
		// refreshed either way.
		if (count == 0)
			Toast.makeText(this, R.string.err, Toast.LENGTH_LONG).show();
		refresh();
	}
}
