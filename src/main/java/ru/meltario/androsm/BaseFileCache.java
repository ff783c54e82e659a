/*
 * An abstract file cache keyed by domain and id, with one process-wide UnionFileCache that
 * combines a file storage and a context-based file cache. getInstance creates it lazily, and
 * finish closes it and clears it, so the next getInstance builds a new one. NullFileCache stores
 * nothing and reports every file as missing.
 */
package ru.meltario.androsm;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;

public abstract class BaseFileCache {
	
	private static UnionFileCache inst = null; 
	
	public static UnionFileCache getInstance(Context ctx) {
		if (inst == null)
			inst = new UnionFileCache(FileCache.createFileStorage(), FileCache.createFileCache(ctx));
		return inst;
	}
	
	public static void finish() {
		// finish needs an earlier getInstance, because inst must be non-null here.
		inst.close();
		inst = null;
	}
		
	public abstract boolean hasInCache(String domain,String id);
	
	/**
	 * 
	 * @param domain
	 * @param id
	 * @return fileStream or null if fail
	 */
	public abstract InputStream getFileStream(String domain,String id);
	
	public abstract void setFileStream(String domain,String id,InputStream bt) throws IOException;

	public abstract void removeFile(String domain,String id);
	
	protected String toId(String val){
		// Both slash kinds become underscores, e.g. "a/b\c" gives "a_b_c".
		return val.replace('\\', '_').replace('/', '_');
	}
	
	public void close() {
		;
	}
	
	public static class NullFileCache extends BaseFileCache {

		@Override
		public boolean hasInCache(String domain, String id) {
			return false;
		}

		@Override
		public InputStream getFileStream(String domain, String id) {
			return null;
		}

		@Override
		public void setFileStream(String domain, String id, InputStream bt)
				throws IOException {
			; 
		}

		@Override
		public void removeFile(String domain, String id) {
			;
		}
	}
	
}
