/*
 * A horizontal strip that inflates one mygallery_item per IWantType into a single LinearLayout and
 * sends every click to the given listener. mSelected tracks the current index. selectItem marks
 * only that child and scrolls it to the centre once layout is done. selectNext and selectPrev move
 * within bounds and return the resulting index.
 */
package com.solvivo.util.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solvivo.neighbor.R;
import com.solvivo.neighbor.base.NeighborApplication;
import com.solvivo.util.entity.IWantType;

import java.util.List;

/**
 * 横向滚动的想法类型选择条，每项的tag为其序号
 */
public class MyGallery extends HorizontalScrollView {
	private LinearLayout mItems;
	/**
	 * An index past the end marks no child and skips the scroll.
	 */
	private int mSelected;

	public MyGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
		setHorizontalScrollBarEnabled(false);
		mItems = new LinearLayout(context);
		addView(mItems);
	}

	public void init(Context ctx, List<IWantType> types, View.OnClickListener l, int selected) {
		// init can be called again, because old items are removed before the new list is built.
		mItems.removeAllViews();
		LayoutInflater inflater = LayoutInflater.from(ctx);
		for (int i = 0; i < types.size(); i++) {
			IWantType type = types.get(i);
			View item = inflater.inflate(R.layout.mygallery_item, mItems, false);
			((TextView) item.findViewById(R.id.tv_name)).setText(type.name);
			NeighborApplication.getSelf().getPictrueManager().download(Common.getImgPath(type.pic, 128, 128),
					(ImageView) item.findViewById(R.id.iv_pic), R.drawable.a_image_loding);
			item.setTag(String.valueOf(i));
			item.setOnClickListener(l);
			mItems.addView(item);
		}
		selectItem(selected);
	}

	/**
	 * 选中第index项并滚动使其居中
	 */
	public void selectItem(int index) {
		mSelected = index;
		for (int i = 0; i < mItems.getChildCount(); i++) {
			mItems.getChildAt(i).setSelected(i == index);
		}
		// Posted so the scroll runs after layout, when getLeft and getWidth are known. mSelected
		// is read when the runnable runs, so the latest of several quick calls wins. For example,
		// a 100px item at left 400 in a 300px-wide strip scrolls to 400 - (300 - 100) / 2 = 300.
		post(new Runnable() {
			@Override
			public void run() {
				View item = mItems.getChildAt(mSelected);
				if (item != null) {
					smoothScrollTo(item.getLeft() - (getWidth() - item.getWidth()) / 2, 0);
				}
			}
		});
	}

	public int selectNext() {
		if (mSelected < mItems.getChildCount() - 1) {
			selectItem(mSelected + 1);
		}
		return mSelected;
	}

	public int selectPrev() {
		if (mSelected > 0) {
			selectItem(mSelected - 1);
		}
		return mSelected;
	}
}
