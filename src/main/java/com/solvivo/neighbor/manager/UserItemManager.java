/*
 * Keeps the two lists in the shared cache under the keys nearby and neighbor. For each list it
 * also keeps the last page number stored and the total count the caller reports. The setters go
 * through store, and the setters and clears are synchronized; the getters are not.
 */
package com.solvivo.neighbor.manager;

import android.content.Context;

import com.solvivo.neighbor.base.NeighborApplication;
import com.solvivo.neighbor.cache.UserItemCache;
import com.solvivo.util.entity.User;

import java.util.List;

/**
 * The nearby (type 1) and neighbour (type 2) user lists shared by the list, photo and map tabs,
 * kept in the UserItemCache. Page 0 is stored as given; later pages are appended to that same
 * list, so adapters holding it see them.
 */
public class UserItemManager {
	private static final String NEARBY = "nearby";
	private static final String NEIGHBOR = "neighbor";
	private UserItemCache mCache;
	/**
	 * Starts at 1; this class only stores and returns it.
	 */
	private int type = 1;
	private int page1 = -1;
	private int page2 = -1;
	private int nearbyUserCount;
	private int neighborUserCount;

	public UserItemManager(Context context) {
		mCache = ((NeighborApplication) context.getApplicationContext()).getCacheManager().getUserItemCache();
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public List<User> getNearbyUser() {
		return mCache.get(NEARBY);
	}

	public List<User> getNeighborUser() {
		return mCache.get(NEIGHBOR);
	}

	public int getNearbyUserCount() {
		return nearbyUserCount;
	}

	public int getNeighborUserCount() {
		return neighborUserCount;
	}

	/**
	 * The last page stored, -1 when none.
	 */
	public int getPage1() {
		return page1;
	}

	public int getPage2() {
		return page2;
	}

	/**
	 * count is the total the caller passes, not the cached size. For example, page 0 with 20 users
	 * and then page 1 with 20 users gives a 40-item list, page1 = 1, and the count from the last
	 * call.
	 */
	public synchronized void setNearbyUser(List<User> users, int page, int count) {
		store(NEARBY, users, page);
		page1 = page;
		nearbyUserCount = count;
	}

	public synchronized void setNeighborUser(List<User> users, int page, int count) {
		store(NEIGHBOR, users, page);
		page2 = page;
		neighborUserCount = count;
	}

	private void store(String key, List<User> users, int page) {
		List<User> list = mCache.get(key);
		// A page above 0 with nothing cached, as after clear, is stored as a fresh list rather
		// than appended.
		if (page > 0 && list != null) {
			list.addAll(users);
			users = list;
		}
		mCache.put(key, users);
	}

	public synchronized void clearNeighborUser() {
		mCache.remove(NEIGHBOR);
		page2 = -1;
		neighborUserCount = 0;
	}

	public synchronized void clear() {
		mCache.clear();
		page1 = -1;
		page2 = -1;
		nearbyUserCount = 0;
		neighborUserCount = 0;
	}
}
