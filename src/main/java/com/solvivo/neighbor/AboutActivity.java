/*
 * Shows the static about screen with no window title, loading its layout and a title bar whose
 * back label returns from it.
 */
package com.solvivo.neighbor;

import android.os.Bundle;
import android.view.Window;

import com.solvivo.neighbor.base.BaseActivity;

/**
 * 关于 界面
 */
public class AboutActivity extends BaseActivity {
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        setView(R.layout.about);
		setTitleBar("返回","关于邻居",null);
    }
}
