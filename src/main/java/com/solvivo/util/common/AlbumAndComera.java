/*
 * Produces image file paths for the camera and album flows. getTempPath picks a new timestamped
 * jpg under the app folder on external storage for the camera to write. The two path getters
 * return either a real path or a Chinese message, and isImage tells them apart by requiring an
 * image extension and an existing file.
 */
package com.solvivo.util.common;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.solvivo.neighbor.base.NeighborConstants;

import java.io.File;

/**
 * 取得拍照和相册图片的本地路径；失败时返回提示文字，用isImage区分
 */
public class AlbumAndComera {

	/**
	 * @return 拍照用的临时文件，sd卡不可用时返回null
	 */
	public static File getTempPath() {
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			return null;
		}
		File dir = new File(Environment.getExternalStorageDirectory(), NeighborConstants.ROOT_DIR_PATH + "/temp");
		if (!dir.exists() && !dir.mkdirs()) {
			return null;
		}
		// Names use the millisecond clock, so only two calls within the same millisecond can get
		// the same file.
		return new File(dir, System.currentTimeMillis() + ".jpg");
	}

	public static String getComeraPath(Context c, File tempFile) {
		// A file that exists but is empty also counts as a failed capture.
		if (tempFile == null || !tempFile.exists() || tempFile.length() == 0) {
			return "拍照失败";
		}
		return tempFile.getAbsolutePath();
	}

	public static String getAlbumPath(Context c, Intent data) {
		Uri uri = data == null ? null : data.getData();
		if (uri == null) {
			return "没有选择图片";
		}
		// file: uris already carry the path; other uris are resolved through the MediaStore DATA
		// column.
		if ("file".equals(uri.getScheme())) {
			return uri.getPath();
		}
		String path = null;
		Cursor cursor = c.getContentResolver().query(uri, new String[] { MediaStore.Images.Media.DATA }, null, null,
				null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				path = cursor.getString(0);
			}
			cursor.close();
		}
		return path == null ? "图片读取失败" : path;
	}

	public static boolean isImage(String path) {
		return path != null && path.toLowerCase().matches(".+\\.(jpg|jpeg|png|gif|bmp)$") && new File(path).isFile();
	}
}
