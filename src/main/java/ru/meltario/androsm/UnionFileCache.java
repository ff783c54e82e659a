/*
 * Joins a persistent storage and a regular cache behind one BaseFileCache: reads and writes go to
 * storage when it already holds the tile, otherwise to the cache.
 */
package ru.meltario.androsm;

import java.io.IOException;
import java.io.InputStream;

public class UnionFileCache extends BaseFileCache {
	private BaseFileCache cache, storage;

	public UnionFileCache(BaseFileCache cache_storage, BaseFileCache cache_cache){
		this.storage = cache_storage;
		this.cache = cache_cache;
	}

	public BaseFileCache getStorage(){
		return storage;
	}
	
	public BaseFileCache getCache(){
		return cache;
	}

	/**
	 * Unavailable only when both parts are NullFileCache.
	 */
	public boolean isCacheAvailable(){
		if(cache instanceof NullFileCache && storage instanceof NullFileCache){
			return false;
		}else{
			return true;
		}
	}
	
	@Override
	public boolean hasInCache(String tag, String id) {
		// The non-short-circuit | always queries both parts.
		return storage.hasInCache(tag, id) | cache.hasInCache(tag, id);
	}

	@Override
	public InputStream getFileStream(String tag, String id) {
		if(storage.hasInCache(tag, id)){
			return storage.getFileStream(tag, id);
		} else {
			return cache.getFileStream(tag, id);
		} 
	}

	@Override
	public void setFileStream(String tag, String id, InputStream in)
			throws IOException {
		
		if(storage.hasInCache(tag, id)){
			storage.setFileStream(tag, id, in);
		}else{
			cache.setFileStream(tag, id, in);
		}
	}

	@Override
	public void removeFile(String tag, String id) {
		// Only the cache copy is removed; a tile kept in storage stays.
		cache.removeFile(tag, id);
	}

	@Override
	public void close() {
		storage.close();
		cache.close();
	}
}
