/*
 * Builds the screen frame that BaseActivity.setView installs: a title bar pinned to the top with
 * the caller's layout filling the space below it, and the bar's left button, title and right
 * button exposed as public fields. setButtonTypeAndInfo decides which buttons are visible from
 * their texts. setTitleAndButton instead takes a TYPE_ constant chosen by the caller plus optional
 * background ids, where -1000 means keep the current background.
 */
package com.solvivo.neighbor.base;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solvivo.neighbor.R;
import com.solvivo.util.common.Common;

public class BaseLayout extends RelativeLayout {
	public Button btn_left;
	public TextView tv_title;
	public Button btn_right;
	public static final int TYPE_LEFT = 1;
	public static final int TYPE_RIGHT = 2;
	public static final int TYPE_ALL = 3;
	public static final int TYPE_NOTHING = 4;

	public BaseLayout(Context context, int layoutResId) {
		super(context);

		LayoutInflater mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated with no parent, so the root's own layout attributes are not applied, which is
		// why explicit RelativeLayout params are built for each child.
		View view = mInflater.inflate(R.layout.title_bar, null);
		RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(
				android.view.ViewGroup.LayoutParams.FILL_PARENT,
				android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
		rlp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		addView(view, rlp);

		View mView = mInflater.inflate(layoutResId, null);
		RelativeLayout.LayoutParams mrlp = new RelativeLayout.LayoutParams(
				android.view.ViewGroup.LayoutParams.MATCH_PARENT,
				android.view.ViewGroup.LayoutParams.MATCH_PARENT);
		// RelativeLayout anchors must be siblings, so this rule resolves only if the root of
		// title_bar carries the id rl_title_bar.
		mrlp.addRule(RelativeLayout.BELOW, R.id.rl_title_bar);
		addView(mView, mrlp);
		
		btn_left = (Button) view.findViewById(R.id.btn_left);
		tv_title = (TextView) view.findViewById(R.id.tv_title);
		btn_right = (Button) view.findViewById(R.id.btn_right);
	}

	public void setTitleText(String title) {
		tv_title.setText(title);
	}

	public void setButtonTypeAndInfo(String leftInfo, String title,
			String rightInfo) {
		setTitleText(title);
		// The literal text "false" is treated like null or empty and hides the left button;
		// otherwise the button gets the default btn_left background, and its text is not set here.
		if ("false".equals(leftInfo) || Common.isNullOrEmpty(leftInfo)) {
			btn_left.setVisibility(View.INVISIBLE);
		} else {
			btn_left.setBackgroundResource(R.drawable.btn_left);
			btn_left.setWidth(LayoutParams.WRAP_CONTENT);
			btn_left.setHeight(LayoutParams.WRAP_CONTENT);
		}
		// The right button is made visible first so that an earlier INVISIBLE state is reset
		// before the text check.
		btn_right.setVisibility(View.VISIBLE);
		btn_right.setWidth(LayoutParams.WRAP_CONTENT);
		btn_right.setHeight(LayoutParams.WRAP_CONTENT);
		if ("false".equals(rightInfo) || Common.isNullOrEmpty(rightInfo)) {
			btn_right.setVisibility(View.INVISIBLE);
		} else {
			btn_right.setText(rightInfo);
		}
	}

	/**
	 * Each known type sets the visibility of both buttons, so the result does not depend on
	 * earlier calls; an unknown type changes only the title.
	 */
	public void setTitleAndButton(int type, String leftInfo, String title,
			String rightInfo, int leftBgId, int rightBgId) {
		setTitleText(title);
		switch (type) {
		case TYPE_LEFT:
			if (leftBgId != -1000) {
				btn_left.setBackgroundResource(leftBgId);
			}
			btn_right.setVisibility(View.INVISIBLE);
			btn_left.setVisibility(View.VISIBLE);
			break;
		case TYPE_RIGHT:
			btn_right.setText(rightInfo);
			if (rightBgId != -1000) {
				btn_right.setBackgroundResource(rightBgId);
			}
			btn_left.setVisibility(View.INVISIBLE);
			btn_right.setVisibility(View.VISIBLE);
			break;
		case TYPE_ALL:
			btn_right.setText(rightInfo);
			if (rightBgId != -1000) {
				btn_right.setBackgroundResource(rightBgId);
			}
			if (leftBgId != -1000) {
				btn_left.setBackgroundResource(leftBgId);
			}
			btn_left.setVisibility(View.VISIBLE);
			btn_right.setVisibility(View.VISIBLE);
			break;
		case TYPE_NOTHING:
			btn_left.setVisibility(View.INVISIBLE);
			btn_right.setVisibility(View.INVISIBLE);
			break;
		}
	}
}
