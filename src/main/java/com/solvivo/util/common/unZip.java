/*
 * UnZipFolder streams a zip from assets into the directory that holds neighbor.db, creating
 * directories as entries need them. Each file is written to a .tmp sibling and then renamed over
 * the target. Any failure throws, and the zip stream is closed in finally.
 */
package com.solvivo.util.common;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * 把assets中的压缩包解压到数据库目录(得到neighbor.db)
 */
public class unZip {
	private Context mContext;

	public unZip(Context context) {
		mContext = context;
	}

	public void UnZipFolder(String assetZipName) throws Exception {
		// Only the parent of the neighbor.db path is used, so the entry names decide the final
		// file names.
		File dir = mContext.getDatabasePath("neighbor.db").getParentFile();
		ZipInputStream in = new ZipInputStream(mContext.getAssets().open(assetZipName));
		try {
			ZipEntry entry;
			byte[] buffer = new byte[8192];
			while ((entry = in.getNextEntry()) != null) {
				File target = new File(dir, entry.getName());
				if (entry.isDirectory()) {
					target.mkdirs();
					continue;
				}
				target.getParentFile().mkdirs();
				// 先写临时文件再改名，不破坏仍打开着的旧数据库
				File temp = new File(target.getPath() + ".tmp");
				OutputStream out = new FileOutputStream(temp);
				try {
					int len;
					// in.read returns -1 at the end of the current entry, not of the whole zip, so
					// each pass copies exactly one file.
					while ((len = in.read(buffer)) != -1) {
						out.write(buffer, 0, len);
					}
				} finally {
					out.close();
				}
				if (!temp.renameTo(target)) {
					throw new Exception("unzip failed: " + target);
				}
			}
		} finally {
			in.close();
		}
	}
}
