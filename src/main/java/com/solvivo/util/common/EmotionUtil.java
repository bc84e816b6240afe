/*
 * Turns codes such as <005> in chat text into inline emotion images. initEmotion builds the
 * code-to-drawable table once, and parseEmotion, which needs that table filled first, wraps each
 * known code in an ImageSpan.
 */
package com.solvivo.util.common;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;

import com.solvivo.neighbor.R;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EmotionUtil {

	public static String[] emotionValue = new String[28];
	public static HashMap<String, Integer> emotionMap = new HashMap<String, Integer>();
	public static Integer[] emotions;

	public static void initEmotion() {
		if (emotions == null) {
			emotions = new Integer[28];
			for (int i = 0; i < emotions.length; i++) {
				// Assumes the 28 drawables have consecutive resource ids starting at emotion_001;
				// index 5 maps to code <005>.
				emotions[i] = R.drawable.emotion_001 + i;
				String value = String.format("%03d", i);
				emotionValue[i] = "<" + value + ">";
				emotionMap.put(emotionValue[i], emotions[i]);
			}
		}
	}

	public static SpannableString parseEmotion(Context mContext, String message) {
		SpannableString spanEmotion = new SpannableString(message);
		Pattern mPattern = Pattern.compile("<\\d+>");
		Matcher mMatcher = mPattern.matcher(message);
		while (mMatcher.find()) {
			Integer resId = emotionMap.get(mMatcher.group());
			// Digit codes not in the table, such as <99>, are left as plain text.
			if (resId == null) {
				continue;
			}
			spanEmotion.setSpan(new ImageSpan(mContext, resId),
					mMatcher.start(), mMatcher.end(),
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		return spanEmotion;
	}

}
