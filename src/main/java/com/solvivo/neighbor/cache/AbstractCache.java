/*
 * A Map-backed cache keeps values in memory and, once enableDiskCache succeeds, also on disk. The
 * memory copy is held either strongly in cache or through SoftReference in softCache, as chosen at
 * construction. put stores in memory and, when disk caching is on and auto2Disk agrees, writes
 * through cacheToDisk, which hands the stream to the subclass's writeValueToDisk. get checks
 * memory first, falls back to readCacheFromDisk and puts any disk hit back into memory. Subclasses
 * supply the file name for each key and the disk encoding, while entrySet, values and putAll throw
 * UnsupportedOperationException.
 */
package com.solvivo.neighbor.cache;

import android.content.Context;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.lang.ref.SoftReference;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import com.solvivo.neighbor.base.NeighborConstants;

public abstract class AbstractCache<K, V> implements Map<K, V> {

	public static final int DISK_CACHE_PHONE = 0;

	public static final int DISK_CACHE_SDCARD = 1;

	static final int VERSION = 1;

	/**
	 * 7*24*60*60*1000 evaluates to 604,800,000 ms, which still fits in an int before it is widened
	 * to long.
	 */
	static final long EXPIR_TIME = 7 * 24 * 60 * 60 * 1000;// 默认有效时间为七天

	/**
	 * When true, every memory operation in this class uses softCache and ignores cache; only the
	 * two-argument constructor sets it.
	 */
	private boolean mUseSoftReference = false;// 是否使用软引用，视图缓存等占用内存比较大的用使用此缓存

	private boolean diskCacheEnabled;// 控制是否把缓存的东西保存到外存，或者清除的时候执行一些操作。
	private String diskCacheDirectory;// 保存到外存的路径 ，比如可以保存到sdcard或者cache下面。

	private String dirName;

	protected HashMap<K, V> cache;// 一级缓存
	protected HashMap<K, SoftReference<V>> softCache;// 二级缓存采用软引用

	/**
	 * Leaves softCache null, which matches the strong-reference mode this constructor keeps by
	 * default.
	 */
	public AbstractCache(String dirName) {
		this.dirName = dirName;
		cache = new HashMap<K, V>();
	}

	/**
	 * 如果构造函数前面的参数设置为true的话，那么将会使用软引用作为二级缓存来保存缓存的数据
	 * 
	 * @param useSoftReference
	 */
	public AbstractCache(String dirName, boolean useSoftReference) {
		// Both maps are created here; mUseSoftReference picks the one in use.
		this.mUseSoftReference = useSoftReference;
		this.dirName = dirName;
		cache = new HashMap<K, V>();
		softCache = new HashMap<K, SoftReference<V>>();
	}

	/**
	 * Builds <base>/<dirName>, where base is the external storage root plus
	 * NeighborConstants.CACHE_DIR_PATH for DISK_CACHE_SDCARD when storage is mounted, or the app
	 * cache directory for DISK_CACHE_PHONE. The application context is used so that no
	 * shorter-lived context is held.
	 */
	public boolean enableDiskCache(Context ctx, int diskCacheLocation) {
		Context context = ctx.getApplicationContext();
		String dir = null;
		if (diskCacheLocation == DISK_CACHE_SDCARD) {
			if (android.os.Environment.MEDIA_MOUNTED
					.equals(android.os.Environment.getExternalStorageState())) {
				File sdCardDir = android.os.Environment
						.getExternalStorageDirectory();
				dir = sdCardDir.getAbsolutePath() + NeighborConstants.CACHE_DIR_PATH;
			}
		} else if (diskCacheLocation == DISK_CACHE_PHONE) {
			File cacheDir = context.getCacheDir();
			dir = cacheDir.getAbsolutePath();
		}
		dir += ("/" + dirName);
		diskCacheDirectory = dir;
		File file = new File(diskCacheDirectory);
		file.mkdirs();

		// mkdirs returns false when the directory already exists, so existence is checked instead
		// of its return value.
		diskCacheEnabled = file.exists();
		return diskCacheEnabled;
	}

	/**
	 * Write-through needs both a usable directory and the subclass hook auto2Disk returning true.
	 */
	protected boolean isAuto2Disk() {
		if (diskCacheEnabled)
			return auto2Disk();
		return false;
	}

	/**
	 * Hook that subclasses can override to stop put from writing to disk; by default every put is
	 * written through.
	 */
	public boolean auto2Disk() {
		return true;
	}

	public String getDiskCacheDirectory() {
		return diskCacheDirectory;
	}

	/**
	 * Subclasses should override this to write object to disk
	 * 
	 * @param ostream
	 * @param value
	 * @throws IOException
	 */
	protected abstract void writeValueToDisk(ObjectOutputStream ostream,
			V value) throws IOException;

	public synchronized void cacheToDisk(K key, V value) {
		File cacheFile = new File(diskCacheDirectory + "/"
				+ getFileNameForKey(key));
		// deleteOnExit marks the file for removal when the VM exits normally. IO failures are
		// printed and swallowed, so the caller's put still succeeds with only the memory copy.
		try {
			cacheFile.createNewFile();
			cacheFile.deleteOnExit();
			ObjectOutputStream ostream = new ObjectOutputStream(
					new FileOutputStream(cacheFile));
			try {
				writeValueToDisk(ostream, value);
			} finally {
				// Closing in finally releases the file even when the subclass write throws.
				ostream.close();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	protected abstract V readCacheFromDisk(K key) throws IOException;

	public abstract String getFileNameForKey(K key);

	/**
	 * must be synchronized
	 */
	@SuppressWarnings("unchecked")
	public synchronized V get(Object key) {
		// A soft reference whose referent was collected counts as a miss. On a miss the subclass
		// reads from disk, and an IOException is printed and treated as a miss. A disk hit is put
		// back into the active memory map so that the next get is served from memory.
		V value = null;
		if (mUseSoftReference) {
			SoftReference<V> svalue = softCache.get(key);
			if (svalue != null && (value = svalue.get()) != null) {
				return value;
			}
		} else {
			value = cache.get(key);
			if (value != null) {
				return value;
			}
		}
		try {
			value = readCacheFromDisk((K) key);
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (value != null) {
			if (mUseSoftReference)
				softCache.put((K) key, new SoftReference<V>(value));
			else {
				cache.put((K) key, value);
			}
		}
		return value;
	}

	/**
	 * must be synchronized
	 */
	@Override
	public synchronized V put(K key, V value) {
		// Memory is updated before the disk write. The value just stored is returned, not any
		// earlier mapping for the key.
		clearDiskCachIfNeeded();

		if (mUseSoftReference)
			softCache.put(key, new SoftReference<V>(value));
		else {
			cache.put(key, value);
		}
		if (isAuto2Disk()) {
			cacheToDisk(key, value);
		}
		return value;
	}

	@Override
	public synchronized void putAll(Map<? extends K, ? extends V> map) {
		throw new UnsupportedOperationException("Not support now");
	}

	@SuppressWarnings("unchecked")
	@Override
	public synchronized boolean containsKey(Object key) {
		// In soft mode, a key whose referent was collected reports false even though its entry is
		// still in softCache.
		if (mUseSoftReference)
			return softCache.containsKey(key)
					&& softCache.get(key).get() != null;
		else {
			return cache.containsKey(key);
		}
	}

	@Override
	public synchronized boolean containsValue(Object value) {
		if (mUseSoftReference) {
			// Scans every live referent, so the cost grows with the number of entries; cleared
			// references are skipped.
			for (SoftReference<V> sr : softCache.values()) {
				V v = sr.get();
				if (v != null && v.equals(value))
					return true;
			}
			return false;
		}
		return cache.containsValue(value);
	}

	protected File getFileForKey(K key) {
		return new File(diskCacheDirectory + "/" + getFileNameForKey(key));
	}

	@SuppressWarnings("unchecked")
	@Override
	public synchronized V remove(Object key) {
		// Removes the memory entry and, when disk caching is on, the key's file. The returned
		// value comes from memory only, so a value cached only on disk yields null.
		V value = removeMemoryCache(key);
		if (diskCacheEnabled) {
			File cachedValue = getFileForKey((K) key);
			if (cachedValue.exists()) {
				cachedValue.delete();
			}
		}
		return value;
	}

	@SuppressWarnings("unchecked")
	public synchronized V removeMemoryCache(Object key) {
		if (mUseSoftReference) {
			SoftReference<V> sr = softCache.remove(key);
			// Yields null when the referent was already collected, even though the entry existed.
			return sr != null ? sr.get() : null;
		} else {
			return cache.remove(key);
		}
	}

	@Override
	public Set<K> keySet() {
		// Returns the active map's live key view, so removals through it change the cache
		// directly; in soft mode some keys may have collected values.
		return mUseSoftReference ? softCache.keySet() : cache.keySet();
	}

	@Override
	public Set<java.util.Map.Entry<K, V>> entrySet() {
		throw new UnsupportedOperationException("Not support now");
	}

	@Override
	public int size() {
		return mUseSoftReference ? softCache.size() : cache.size();
	}

	@Override
	public boolean isEmpty() {
		return mUseSoftReference ? softCache.isEmpty() : cache.isEmpty();
	}

	@Override
	public void clear() {
		if (mUseSoftReference)
			softCache.clear();
		else
			cache.clear();
		// Deletes every file in the cache directory, including files this instance did not write.
		if (diskCacheEnabled) {
			File file = new File(diskCacheDirectory);
			File[] cachedFiles = file.listFiles();
			if (cachedFiles != null) {
				for (File f : cachedFiles) {
					f.delete();
				}
			}
		}
	}

	/**
	 * Unlike clear, this leaves disk files in place, so later gets reload values from disk.
	 */
	public void clearMemoryCache() {
		if (mUseSoftReference)
			softCache.clear();
		else
			cache.clear();
	}

	@Override
	public Collection<V> values() {
		throw new UnsupportedOperationException("Not support now");
	}

	private void clearDiskCachIfNeeded() {
		if (!diskCacheEnabled) {
			return;
		}
	}
}
