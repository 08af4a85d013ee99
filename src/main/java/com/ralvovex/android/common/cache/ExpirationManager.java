/*
 * Tracks per-key expiry deadlines in a concurrent map: set stamps a key with now plus the fixed
 * lifetime, isExpired compares the clock against that stamp, and evict removes stamps.
 */
package com.ralvovex.android.common.cache;

import java.util.concurrent.ConcurrentHashMap;

public class ExpirationManager<K> {
	private ConcurrentHashMap<K,Long> _entities;
	private Long _expirationMilliseconds;
	
	public ExpirationManager(Long expirationMilliseconds) {
		_entities = new ConcurrentHashMap<K,Long>();
		_expirationMilliseconds = expirationMilliseconds;
	}
	
	public void set(K key) {
		_entities.put(key, System.currentTimeMillis() + _expirationMilliseconds);
	}
	
	public boolean isExpired(K key) {
		Long expiry = _entities.get(key);
		if (expiry != null) {
			if (System.currentTimeMillis() > expiry) {
				return true;
			} else {
				return false;
			}
		} else {
			// Keys never set, or already evicted, count as expired.
			return true;
		}
	}
	
	public void evict(K key) {
		_entities.remove(key);
	}
	
	public void evictAll()
	{
		_entities.clear();
	}
}
