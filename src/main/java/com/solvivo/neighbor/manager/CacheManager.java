/*
 * Creates one PictureCache and one UserItemCache, each with its own name string, and returns the
 * same instances on every call, so every holder of this manager shares them.
 */
package com.solvivo.neighbor.manager;

import com.solvivo.neighbor.cache.PictureCache;
import com.solvivo.neighbor.cache.UserItemCache;

/**
 * Owns the app's caches: downloaded pictures and the nearby/neighbour user lists.
 */
public class CacheManager {
	private PictureCache mPictureCache = new PictureCache("picture");
	private UserItemCache mUserItemCache = new UserItemCache("useritem");

	public PictureCache getPictureCache() {
		return mPictureCache;
	}

	public UserItemCache getUserItemCache() {
		return mUserItemCache;
	}
}
