/*
 * LRU map: access order plus removeEldestEntry evicts the least recently used entry once the size
 * exceeds the limit.
 */
package ru.meltario.androsm;

import java.util.LinkedHashMap;
import java.util.Map;

public class MemoryCache<Key,Value> extends LinkedHashMap<Key, Value> {
	private static final long serialVersionUID = 6728072774904537019L;
	private int MAXCACHE;
	
	public static <K,V> MemoryCache<K, V> createCache(int min) {
		return new MemoryCache<K,V>(min);
	}
	

	public MemoryCache(int MAXCACHE) {
		// accessOrder true makes get move an entry to the end; a limit of 100 starts at capacity
		// 50 with load factor 0.8.
		super(MAXCACHE/2, 0.8F, true);
		this.MAXCACHE=MAXCACHE;		
	}



	@Override
	public Value put(Key key, Value value) {
		return super.put(key, value);
	}
	
	@Override
	protected boolean removeEldestEntry(Map.Entry<Key, Value> eldest) {
		return super.size()>MAXCACHE;
	}
}
