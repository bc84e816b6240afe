/*
 * Lists of User objects are cached in the app's internal cache directory, one serialized file per
 * key. Each file starts with a format version, the write time and a lifetime. readCacheFromDisk
 * deletes and ignores any file whose version differs from VERSION or whose age exceeds the stored
 * lifetime.
 */
package com.solvivo.neighbor.cache;

import com.solvivo.neighbor.base.NeighborApplication;
import com.solvivo.util.entity.User;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

public class UserItemCache extends AbstractCache<String, List<User>> {
	static final long EXPIR_TIME = 7 * 24 * 60 * 60 * 1000;// 默认有效时间为七天

	public UserItemCache(String dirName) {
		super(dirName);
		enableDiskCache(NeighborApplication.getSelf(), DISK_CACHE_PHONE);
	}

	@Override
	public String getFileNameForKey(String key) {
		return key.hashCode() + "";
	}

	@Override
	protected List<User> readCacheFromDisk(String key) throws IOException {
		File file = getFileForKey(key);
		List<User> list = null;
		if (!file.exists())
			return list;
		ObjectInputStream istream = new ObjectInputStream(new FileInputStream(
				file));
		// 读取版本号，但是版本号不对应时，将不采用缓存数据
		int version = istream.readInt();
		// A mismatch deletes the file before the timestamps are read, so raising VERSION discards
		// every older file.
		if (VERSION != version) {
			istream.close();
			file.delete();
			return null;
		}
		long writeTime = istream.readLong();
		long expiredTime = istream.readLong();
		// The lifetime comes from the file itself. A file written with 604,800,000 ms and read
		// eight days (691,200,000 ms) later is too old, so it is deleted and null is returned.
		if (System.currentTimeMillis() - writeTime > expiredTime) {
			istream.close();
			file.delete();
			return null;
		}
		try {
			list = (ArrayList<User>) istream.readObject();
		} catch (ClassNotFoundException e) {
			// A missing class leaves list null, which the caller sees as a miss.
			e.printStackTrace();
		}
		istream.close();
		return list;
	}

	@Override
	protected void writeValueToDisk(ObjectOutputStream ostream,
			List<User> value) throws IOException {
		// Write the Object to the OutputStream
		ostream.writeInt(VERSION);// 写版本号
		ostream.writeLong(System.currentTimeMillis());// 写当前时间
		ostream.writeLong(EXPIR_TIME);// 写有效时间
		ostream.writeObject(value);
	}
}
