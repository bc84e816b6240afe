/*
 * A Bitmap cache keyed by string keeps up to 40 bitmaps in a strong LRU map. Entries pushed out
 * beyond that move to a static soft-reference map shared by all instances. When external storage
 * is available, each put is also written to disk as a serialized PNG byte array. get tries the LRU
 * map, then disk through the superclass, then the soft map, and moves any soft-map hit back into
 * the LRU map.
 */
package com.solvivo.neighbor.cache;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.solvivo.neighbor.base.NeighborApplication;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.lang.ref.SoftReference;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PictureCache extends AbstractCache<String, Bitmap> {
	// 硬缓存, 使用 LRU 算法
	private static final int Hard_CACHE_CAPACITY = 40;// 硬缓存的容量
	private static final int SOFT_CACHE_CAPACITY = 20;// 软缓存的容量
	/**
	 * Being static, this map is shared by every PictureCache instance and outlives them. It hides
	 * the superclass softCache field, which stays null here because the one-argument constructor
	 * is used.
	 */
	private final static ConcurrentHashMap<String, SoftReference<Bitmap>> softCache = new ConcurrentHashMap<String, SoftReference<Bitmap>>(
			SOFT_CACHE_CAPACITY);// 软引用缓存图片

	public PictureCache(String dirName) {
		super(dirName);
		// The third argument true makes the map access-ordered, so the head is always the least
		// recently used entry. The initial capacity of 20 only sizes the table; the actual limit
		// is the 40 checked in removeEldestEntry.
		cache = new LinkedHashMap<String, Bitmap>(SOFT_CACHE_CAPACITY, 0.75f,
				true) {
			private static final long serialVersionUID = -7190622541619388252L;

			@Override
			protected boolean removeEldestEntry(
					Map.Entry<String, Bitmap> eldest) {// 设置缓存容量
				// Runs after each insert; when a put brings the size to 41, the head entry is
				// handed to the soft map and dropped, keeping the strong map at 40.
				if (size() > Hard_CACHE_CAPACITY) {// 如果缓存大小超过硬缓存容量
					softCache.put(eldest.getKey(), new SoftReference<Bitmap>(
							eldest.getValue()));// 加到软引用缓存中
					return true;
				} else
					return false;
			}
		};
		// Disk caching targets external storage and needs NeighborApplication.getSelf() to supply
		// a context.
		enableDiskCache(NeighborApplication.getSelf(), DISK_CACHE_SDCARD);
	}

	@Override
	public synchronized boolean containsKey(Object key) {
		boolean result = super.containsKey(key);
		// Falls back to the shared soft map, where a collected referent counts as absent.
		if (!result) {
			return softCache.containsKey(key)
					&& softCache.get(key).get() != null;
		}
		return true;
	}

	@Override
	public synchronized Bitmap remove(Object key) {
		// The soft map entry is cleared here because the superclass only knows the strong map and
		// the disk file.
		softCache.remove(key);
		return super.remove(key);
	}

	// 改写get(Object key ), 当一级缓存中找不到时，到二级缓存中找。
	// 此方法的复写，将主要实现软引用缓存的作用
	@Override
	public synchronized Bitmap get(Object elementKey) {// 同步此方法。
		Bitmap bitmap = super.get(elementKey);
		if (bitmap != null) {
			// 如果找到的话，把元素移到LinkedHashMap的最后面，从而保证在LRU算法中是最后被删除
			cache.remove(elementKey);
			cache.put((String) elementKey, bitmap);
		} else {
			
			// Reached only when both the strong map and the disk missed. A live referent moves
			// back into the strong map, and a dead reference is dropped.
			SoftReference<Bitmap> reference = softCache.get(elementKey);
			if (reference != null) {
				bitmap = reference.get();
				if (bitmap != null) {
					cache.put((String) elementKey, bitmap);
					softCache.remove(elementKey);
				} else {
					softCache.remove(elementKey);
				}
			}
		}
		return bitmap;
	}

	@Override
	public void clearMemoryCache() {
		super.clearMemoryCache();
		softCache.clear();
	}

	@Override
	public String getFileNameForKey(String key) {
		// The decimal hash code becomes the file name; for example, key "a" has hash code 97 and
		// maps to file "97". Keys with equal hash codes share one file.
		return key.hashCode() + "";
	}

	@Override
	protected Bitmap readCacheFromDisk(String key) throws IOException {
		File file = getFileForKey(key);
		Bitmap bitmap = null;
		if (!file.exists())
			return bitmap;
		// resolveClass admits only byte[], so the stream can yield nothing but the raw image bytes
		// that writeValueToDisk stored. Any other class raises InvalidClassException, an
		// IOException that AbstractCache.get treats as a miss.
		ObjectInputStream istream = new ObjectInputStream(new FileInputStream(
				file)) {
			@Override
			protected Class<?> resolveClass(ObjectStreamClass desc)
					throws IOException, ClassNotFoundException {
				if (!byte[].class.getName().equals(desc.getName())) {
					throw new InvalidClassException(desc.getName(),
							"Unexpected class in picture cache");
				}
				return super.resolveClass(desc);
			}
		};
		byte[] imageData = null;
		try {
			// Read the byte[]
			imageData = (byte[]) istream.readObject();
		} catch (ClassNotFoundException e) {
			// An unresolvable class deletes the file so it is not read again.
			file.delete();
			e.printStackTrace();
			return null;
		}
		istream.close();
		// Decode image data to compatible bitmap
		bitmap = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
		return bitmap;
	}

	@Override
	protected void writeValueToDisk(ObjectOutputStream ostream, Bitmap value)
			throws IOException {
		// Write the image to the OutputStream
		final ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// PNG is lossless, so the quality argument of 100 does not change the output.
		value.compress(Bitmap.CompressFormat.PNG, 100, baos);// 采用PNG格式压缩
		// Write the byte[]
		ostream.writeObject(baos.toByteArray());
	}
}
