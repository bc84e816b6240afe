/*
 * A Gallery that forces zero fading edge, zero spacing and a 1000 ms animation, whatever value
 * callers or layout pass. It notifies a listener on every single tap and turns every fling into
 * one key-style step. setAnimListener must be called before the first tap, because onSingleTapUp
 * calls the listener without a null check.
 */
package com.solvivo.util.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.Gallery;

/**
 * 图片浏览界面低栏
 */
public class PhotoGallery extends Gallery {
	/**
	 * 所在想关联的动画
	 */
	private IAnimListener mAnimListener;
	
	public void setAnimListener(IAnimListener mAnimListener) {
		this.mAnimListener = mAnimListener;
	}

	public PhotoGallery(Context context) {
		super(context);
	}

	public PhotoGallery(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public PhotoGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void setFadingEdgeLength(int length) {
		super.setFadingEdgeLength(0);
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		mAnimListener.handleAnim();
		return super.onSingleTapUp(e);
	}

	@Override
	public void setAnimationDuration(int animationDurationMillis) {
		super.setAnimationDuration(1000);
	}
	
	@Override
	public void setSpacing(int spacing) {
		super.setSpacing(0);
	}
	
    @Override  
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY){
    	// A swipe to the right, where the end x is greater than the start x, acts as the left key
    	// and goes to the previous item; any other swipe acts as the right key. Velocity is
    	// ignored.
    	if(e2.getX() > e1.getX()) 
    	{
    	return super.onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, null); 
    	}
    	else 
    	{
    	   return super.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, null);
    	}
    }  
    
    public interface IAnimListener{
    	public void handleAnim();
    }

}
