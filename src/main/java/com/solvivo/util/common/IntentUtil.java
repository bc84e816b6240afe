/*
 * Builds platform intents. sendSMS and sendEmail start a compose screen prefilled with the
 * recipient and text. The two create methods only return camera and gallery intents, for the
 * caller to start.
 */
package com.solvivo.util.common;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;

public class IntentUtil {

	public static void sendSMS(Context c, String number, String body) {
		// ACTION_SENDTO with the smsto: scheme limits the choice to SMS apps, which read the text
		// from sms_body.
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + number));
		intent.putExtra("sms_body", body);
		c.startActivity(intent);
	}

	public static void sendEmail(Context c, String to, String body, String subject) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		// message/rfc822 narrows the chooser to mail apps.
		intent.setType("message/rfc822");
		intent.putExtra(Intent.EXTRA_EMAIL, new String[] { to });
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(Intent.EXTRA_TEXT, body);
		c.startActivity(Intent.createChooser(intent, subject));
	}

	// 拍照，照片写入out
	public static Intent createShotIntent(File out) {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(out));
		return intent;
	}

	// 从相册选择图片
	public static Intent createAlbumIntent() {
		Intent intent = new Intent(Intent.ACTION_PICK);
		intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
		return intent;
	}
}
