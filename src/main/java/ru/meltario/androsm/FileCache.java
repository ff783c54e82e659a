/*
 * Stores byte streams as files on external storage, grouped by tag into subdirectories of one
 * root, with each id used directly as the file name. The static factories pick a root, and
 * createCache falls back to a NullFileCache when media is not mounted or the root cannot be
 * created. The constructor registers every existing subdirectory as a tag, and per-tag maps
 * remember hasInCache answers; setFileStream and removeFile keep those maps in step with the disk.
 * A root that is readable but not writable makes the cache read-only, so writes and removals do
 * nothing.
 */
package ru.meltario.androsm;

import android.content.Context;
import android.os.Build;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FileCache extends BaseFileCache {
	private String name;
	private File cacheroot;
	/**
	 * Maps a tag name to its subdirectory; a tag is known only once it appears here, either from
	 * the startup scan or from the first write under it.
	 */
	private Map<String,File> tags = new ConcurrentHashMap<String,File>();
	
	/**
	 * Per tag, remembered answers to whether an id's file is a regular file; entries are dropped
	 * when a write starts and on removal, so an old answer is not returned.
	 */
	private Map<String, Map<String, Boolean>> exists = new HashMap<String, Map<String,Boolean>>();
	private final Object LOCK = new Object();
	private boolean readOnly=false;

	
	private FileCache(String name, File root) {
		cacheroot=root;
		this.name=name;
		
		// Read-only is decided once here; a root that later becomes writable stays read-only for
		// this instance.
		if (root.canRead() && !root.canWrite()) readOnly=true;
		
		Utils.logi(this+"(): root is "+cacheroot.getAbsolutePath());
		if (!cacheroot.isDirectory()) {
			Utils.loge(this+"(): root is not a directory");
		}

		// Only subdirectories become tags; plain files directly under the root are ignored.
		final String[] names = cacheroot.list();
		for (String tag : names) {
			final File file = new File(cacheroot,tag);
			if (file.isDirectory()) {
				tags.put(tag, file);
				exists.put(tag, new HashMap<String,Boolean>());
			}
		}
	}
	
	private static BaseFileCache createCache(File root, String name) {
		final String state = Environment.getExternalStorageState();
		// Both mounted states pass, so a read-only mount still yields a FileCache, which the
		// constructor then marks read-only.
		boolean ok = (Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state));
		if (!ok) {
			Utils.logi("FileCache.createCache("+name+") media is not mounted, fallback to null cache");
			return new NullFileCache();
		}
		if (!root.isDirectory()) {
			Utils.logi("FileCache.createCache("+name+"): mkdirs()");
			boolean res = root.mkdirs();
			if (!res) {
				Utils.logw("FileCache.createCache("+name+"): could not mkdir root; fallback to null cache");
				return new NullFileCache();
			}
		}
		return new FileCache(name, root);
	
	}
	
	public static BaseFileCache createFileCache(Context ctx) {
		File root;
		// Build.VERSION.SDK is the API level as a string; from API 8 the platform's app-specific
		// external cache dir is used, and earlier levels build that conventional path by hand.
		if (Integer.valueOf(Build.VERSION.SDK) >= Build.VERSION_CODES.FROYO) {
			root = ctx.getExternalCacheDir();
		} else {
			root = new File(Environment.getExternalStorageDirectory(), "/Android/data/"+ctx.getPackageName()+"/cache/");
			Utils.logi("BaseFileCache.createFileCache: API<8, root="+root);
		}
		return createCache(root, "Temp");
	}
	


	/**
	 * Needs no Context, unlike createFileCache, because the root is a fixed folder under the
	 * external storage directory.
	 */
	public static BaseFileCache createFileStorage() {
		File root = new File(Environment.getExternalStorageDirectory(), "AndrOSM");
		return createCache(root, "Persistent");
	}




	@Override
	protected String toId(String id) {
		return id;
	}
	
	
	
	@Override
	public boolean hasInCache(String tag, String id) {
	    String fn = toId(id);
		boolean res;
		
		if(tags.containsKey(tag)) {
			final Map<String, Boolean> fexists = exists.get(tag);
			// The first lookup of an id touches the disk and remembers the result; later calls
			// answer from the map until a write or removal clears it.
			if (!fexists.containsKey(fn)) {
				final File file = new File(tags.get(tag), fn);
				res = file.isFile(); 
				fexists.put(fn,res);
			} else {
				res = fexists.get(fn);
			}
		} else {
			// An unknown tag means no directory was ever seen or created for it.
			res = false;
		}
		
		return res;
	}

	@Override
	public InputStream getFileStream(String tag, String id) {
	    String fn = toId(id);
		// Returns null for an unknown tag or a missing file; a returned stream belongs to the
		// caller, who must close it.
		InputStream res = null;
		if(tags.containsKey(tag)) {
			final File file = new File(tags.get(tag), fn);
			try {
				res = new FileInputStream(file);
			} catch (FileNotFoundException e) {}
		}
		return res;
	}
	
	
	private synchronized boolean mkdir(File file) {
		// Succeeds if the directory already exists; mkdirs also covers the case where parent
		// directories are gone.
		return (file.isDirectory() || file.mkdir() || file.mkdirs());
	}

	@Override
	public void setFileStream(String tag, String id, InputStream in) throws IOException {
		if (readOnly) return;
		
	    String fn = toId(id);
		File fi;

		if(!tags.containsKey(tag)) {
			Utils.logi(this+".setFileStream("+tag +","+fn +") creating new tag and dir");
			File dir = new File(cacheroot, tag);
			if (!dir.isDirectory()) {
				if (!mkdir(dir)) {
					Utils.loge(this+".setFileStream: could not mkdir "+dir);
				}
			} else {
				Utils.logi(this+".setFileStream: curious, but directory already exists (while tag does not)"); 
			}
			// The tag is registered even if mkdir failed, so the write below then fails with
			// FileNotFoundException and is only logged.
			tags.put(tag, dir);
			exists.put(tag, new HashMap<String,Boolean>());
			fi = new File(dir,fn);
		} else {
			fi = new File(tags.get(tag),fn);
		}
		
		// Drop any remembered answer before writing; it is set to true only after the copy
		// completes.
		exists.get(tag).remove(fn);

		try {
			FileOutputStream fout = new FileOutputStream(fi);
			try {
				Utils.copyStream(fout, in);
			} catch (IOException ex) {
				// On a failed copy the partial file is deleted and the error rethrown, leaving no
				// remembered entry, so the next hasInCache checks the disk.
				fout.close();
				fi.delete();
				throw ex;
			}
			fout.close();
			exists.get(tag).put(fn, true);
		} catch (FileNotFoundException ex) {
			// A file that cannot be opened is logged, not thrown, so callers see no error; the
			// diagnostics show whether something already sits at that path or the parent is
			// missing.
			Utils.logw(this+".setFileStream("+tag+", "+fn+"): writing caused " + ex);
			Utils.logi(this+".setFileStream(...): ff exists:"+fi.exists()+"; ff is file:"+fi.isFile() + "; parent exists:"+fi.getParentFile().exists());
		}
	}

	
	@Override
	public void removeFile(String tag, String id) {
		if (readOnly) return;
		
	    String fn = toId(id);
		if(tags.containsKey(tag)) {
			File fi = new File(tags.get(tag),fn);
			// Only regular files are deleted; the remembered entry is cleared either way.
			if (fi.isFile()) fi.delete();
			exists.get(tag).remove(fn);
		}

	}

	@Override
	public void close() {}
	
	@Override
	public String toString() {
		return "FileCache:"+name+(readOnly ? "(read-only)" : "");
	}
}
