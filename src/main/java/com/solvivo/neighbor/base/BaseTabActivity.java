/*
 * Base for tabbed screens: setView stores one Intent per tab, hooks one RadioButton per tab,
 * builds the TabHost tabs and selects tab 0. The radio buttons drive the tab host through
 * onCheckedChanged, and setTab drives it the other way by checking the matching button.
 */
package com.solvivo.neighbor.base;

import android.app.TabActivity;
import android.content.Intent;
import android.graphics.Color;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TabHost;

import com.solvivo.neighbor.R;

public abstract class BaseTabActivity extends TabActivity implements
		CompoundButton.OnCheckedChangeListener {
	public RadioButton[] mTabButtons;
	private TabHost mHost;
	private Intent[] mIntents;
	protected NeighborApplication mApp = NeighborApplication.getSelf();

	protected void setView(int layoutResID, Intent[] intents) {
		mIntents = intents;
		setContentView(layoutResID);
		mHost = getTabHost();
		// initTabButtons must run after mIntents is set, because it sizes the button array from
		// it, and before initTabs, whose setTab(0) checks mTabButtons[0].
		initTabButtons();
		initTabs();
	}

	protected void initTabs() {
		mHost.clearAllTabs();
		for (int i = 0; i < mIntents.length; i++) {
			mHost.addTab(mHost.newTabSpec("tab_" + i)
					.setIndicator("tab_" + i).setContent(mIntents[i]));
		}
		setTab(0);
	}

	protected void initTabButtons() {
		RadioGroup rg = (RadioGroup) findViewById(R.id.radioGroup);
		mTabButtons = new RadioButton[mIntents.length];
		for (int i = 0; i < mIntents.length; i++) {
			// Buttons are found by the tags radio_button0, radio_button1 and so on inside
			// R.id.radioGroup; the layout needs one per intent, or the next line calls a method on
			// null.
			mTabButtons[i] = (RadioButton) rg.findViewWithTag("radio_button"
					+ i);
			mTabButtons[i].setOnCheckedChangeListener(this);
		}
	}

	public void setTab(int index) {
		mHost.setCurrentTab(index);
		mTabButtons[index].setChecked(true);
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Unchecked events are ignored, as are events arriving before mHost is set during setView.
		if (isChecked && mHost != null) {
			for (int i = 0; i < mTabButtons.length; i++) {
				// Every button is reset to gray first; then the checked one is turned white and
				// its index becomes the current tab.
				mTabButtons[i].setTextColor(0xff959595);
				if (buttonView == mTabButtons[i]) {
					mTabButtons[i].setTextColor(Color.WHITE);
					mHost.setCurrentTab(i);
				}
			}
		}
	}
}
