/*
 * Hosts three tabs (near, neighbor, friend), each an IWantListActivity started with the category
 * name and ID from the launching intent plus its own "tab" value. onCreate must run initDatas
 * before initIntents builds the tab intents, and setView must inflate the layout before initViews
 * looks up the title widgets. onResume re-reads the user ID and rewires the write button, and
 * onCheckedChanged uses that ID to put the second and third tabs behind login.
 */
package com.solvivo.neighbor;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.solvivo.neighbor.base.BaseTabActivity;
import com.solvivo.neighbor.base.NeighborApplication;
import com.solvivo.util.view.DialogView;

/**
 * 我想模块
 * 
 */
public class IWantTabActivity extends BaseTabActivity {
	/**
	 * Sent as the "tab" extra so each list activity can tell which of the three tabs it serves.
	 */
	public static final String TABNEAR = "near", TABNEIGHBOR = "neighbor", TABFRIEND = "friend";

	private Button myTitleBack, myTitleWrite;
	private TextView myTitleText;

	private String typeName, typeId, userId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		initDatas();
		setView(R.layout.iwant_tab, initIntents());
		initViews();

		myTitleBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		myTitleText.setText(typeName);
	}

	@Override
	protected void onResume() {
		// The ID is read again on every resume, so a login made in another screen takes effect
		// when the user comes back.
		userId = NeighborApplication.getSelf().getUID();
		// Without a login the write button only opens the login dialog; with one, it opens
		// IWantInputActivity for this category name.
		if (userId == null || "-1".equals(userId) || "".equals(userId)) {
			myTitleWrite.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					DialogView.loginDialog(IWantTabActivity.this);
				}
			});
		} else {
			myTitleWrite.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(IWantTabActivity.this, IWantInputActivity.class);
					intent.putExtra("typeName", typeName);
					startActivity(intent);
				}
			});
		}
		super.onResume();
	}

	private void initViews() {
		myTitleText = (TextView) findViewById(R.id.btn_titleText);
		myTitleBack = (Button) findViewById(R.id.btn_back);
		myTitleWrite = (Button) findViewById(R.id.btn_titleWrite);
	}

	private void initDatas() {
		typeName = getIntent().getStringExtra("typeName");
		typeId = getIntent().getStringExtra("typeId");
	}

	private Intent[] initIntents() {
		Intent intent_near = new Intent(this, IWantListActivity.class);
		intent_near.putExtra("tab", TABNEAR);
		intent_near.putExtra("typeName", typeName);
		intent_near.putExtra("typeId", typeId);
		intent_near.putExtra("userid", userId);

		Intent intent_neighbor = new Intent(this, IWantListActivity.class);
		intent_neighbor.putExtra("tab", TABNEIGHBOR);
		intent_neighbor.putExtra("typeName", typeName);
		intent_neighbor.putExtra("typeId", typeId);
		intent_neighbor.putExtra("userid", userId);

		Intent intent_friend = new Intent(this, IWantListActivity.class);
		intent_friend.putExtra("tab", TABFRIEND);
		intent_friend.putExtra("typeName", typeName);
		intent_friend.putExtra("typeId", typeId);
		intent_friend.putExtra("userid", userId);
		return new Intent[] { intent_near, intent_neighbor, intent_friend };
	}

	/**
	 * Radio buttons are told apart by their tag: "radio_button0" always shows tab 0, while
	 * "radio_button1" and "radio_button2" show tabs 1 and 2 only for a logged-in user.
	 */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if (isChecked && buttonView.getTag().toString().equals("radio_button0")) {
			setTab(0);
		} else if (isChecked && buttonView.getTag().toString().equals("radio_button1")) {
			if (userId == null || "-1".equals(userId) || "".equals(userId)) {
				// The dialog's button dismisses it and falls back to tab 0, so a user who is not
				// logged in stays on the near tab.
				DialogView.login(this, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
						setTab(0);
					}
				});
			} else{
				setTab(1);
			}
		} else if (isChecked && buttonView.getTag().toString().equals("radio_button2")) {
			if (userId == null || "-1".equals(userId) || "".equals(userId)) {
				DialogView.login(this, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
						setTab(0);
					}
				});
			} else {
				setTab(2);
			}
		}
	}
}
