/*
 * Stores saved tracks in the app's files directory, with one data file per track and an index file
 * holding the serialized list of their headers. A single shared instance loads the index once.
 * After that the in-memory header list is what counts, and its positions are the indexes used by
 * findTrack, deleteTrack and the track list screen. Each save writes the track's data file and
 * then rewrites the whole index.
 */
package ru.meltario.androsm.tracking;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.EditText;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

import ru.meltario.androsm.R;
import ru.meltario.androsm.Utils;

/**
 * Keeps the saved tracks: an index of their headers and a data file for each
 */
public class TrackManager {
	private static final String INDEX_FILE = "tracks.idx";

	private static TrackManager inst = null;

	private final File dir;
	private final List<Track.TrackHeader> headers;

	/**
	 * Synchronized lazy creation keeps one manager per process, and it keeps only the
	 * application's files directory, not the passed context.
	 */
	public static synchronized TrackManager getInstance(Context ctx) {
		if (inst == null)
			inst = new TrackManager(ctx.getApplicationContext().getFilesDir());
		return inst;
	}

	@SuppressWarnings("unchecked")
	private TrackManager(File dir) {
		this.dir = dir;
		List<Track.TrackHeader> hh = new ArrayList<Track.TrackHeader>();
		File index = new File(dir, INDEX_FILE);
		// No index file means no tracks yet. A failure to read or cast the index is logged and
		// also leaves the list empty.
		if (index.isFile()) {
			try {
				ObjectInputStream ois = new ObjectInputStream(new FileInputStream(index));
				try {
					hh = (List<Track.TrackHeader>) ois.readObject();
				} finally {
					ois.close();
				}
			} catch (Exception ex) {
				Utils.loge("TrackManager: reading " + index, ex);
			}
		}
		headers = hh;
	}

	/**
	 * Returns the live list, not a copy, so callers see every add and removal.
	 */
	List<Track.TrackHeader> getHeaders() {
		return headers;
	}

	/**
	 * @return index-th saved track or null if there is no such track or it can't be read
	 */
	public Track findTrack(int index) {
		if (index < 0 || index >= headers.size())
			return null;
		Track.TrackHeader hh = headers.get(index);
		try {
			DataInputStream is = new DataInputStream(new BufferedInputStream(new FileInputStream(new File(dir, hh.filename))));
			try {
				return new Track(is, hh);
			} finally {
				is.close();
			}
		} catch (IOException | IllegalArgumentException ex) {
			Utils.loge("TrackManager.findTrack(" + index + ")", ex);
			return null;
		}
	}

	public boolean trackExists(Track.TrackHeader header) {
		return headers.contains(header);
	}

	/**
	 * Saves the track at once, then lets the user rename it
	 */
	public void askForName(Activity act, final Track track, final Runnable onSaved) {
		// The track is saved before the dialog shows, so Cancel still keeps it under its current
		// name. An empty track is neither saved nor offered for renaming.
		if (track.isEmpty() || !saveTrack(track))
			return;
		final EditText name = new EditText(act);
		name.setText(track.getHeader().name);
		new AlertDialog.Builder(act)
			.setTitle(R.string.lbl_tracks_rename)
			.setMessage(R.string.lbl_tracks_rename_desc)
			.setView(name)
			.setPositiveButton(R.string.str_ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					String nn = name.getText().toString().trim();
					// Blank input keeps the old name, but the track is still saved again, and
					// onSaved still runs if that save succeeds.
					if (nn.length() > 0)
						track.getHeader().name = nn;
					if (saveTrack(track) && onSaved != null)
						onSaved.run();
				}
			})
			.setNegativeButton(R.string.str_cancel, null)
			.show();
	}

	boolean saveTrack(Track track) {
		Track.TrackHeader hh = track.getHeader();
		try {
			// A header already in the list keeps its filename and its file is rewritten. A new
			// header first gets a free name and is then appended.
			if (!headers.contains(hh)) {
				hh.filename = freeName(hh.filename);
				headers.add(hh);
			}
			DataOutputStream dos = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(new File(dir, hh.filename))));
			try {
				track.saveTrack(dos);
			} finally {
				dos.close();
			}
			saveIndex();
			return true;
		} catch (IOException ex) {
			Utils.loge("TrackManager.saveTrack(" + hh.filename + ")", ex);
			return false;
		}
	}

	/** another track's file is never overwritten: a taken name gets a number */
	private String freeName(String filename) {
		// The suffix is built from the original name each time: if trk and trk_1 are taken, the
		// result is trk_2, not trk_1_2.
		String res = filename;
		for (int i = 1; isTaken(res); i++)
			res = filename + "_" + i;
		return res;
	}

	private boolean isTaken(String filename) {
		for (Track.TrackHeader hh : headers)
			if (hh.filename.equals(filename))
				return true;
		// A name also counts as taken when a file of that name already exists in the directory
		// without any header.
		return new File(dir, filename).exists();
	}

	private void saveIndex() throws IOException {
		ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(new File(dir, INDEX_FILE)));
		try {
			// Writes an ArrayList snapshot of the headers, which the constructor reads back as the
			// header list.
			oos.writeObject(new ArrayList<Track.TrackHeader>(headers));
		} finally {
			oos.close();
		}
	}

	void deleteTrack(int index) {
		// Unlike findTrack, there is no range check here: an index outside the list throws from
		// remove.
		Track.TrackHeader hh = headers.remove(index);
		new File(dir, hh.filename).delete();
		try {
			saveIndex();
		} catch (IOException ex) {
			Utils.loge("TrackManager.deleteTrack(" + index + ")", ex);
		}
	}

	/**
	 * Saves every track of the GPX stream
	 * @return number of tracks saved
	 */
	int importTracks(InputStream gpx, String filename) {
		List<Track> tracks = Track.importTrack(gpx, filename);
		int count = 0;
		// importTrack may return null, and then, as when no track could be saved, the result is 0.
		if (tracks != null)
			for (Track tt : tracks)
				if (!tt.isEmpty() && saveTrack(tt))
					count++;
		return count;
	}
}
