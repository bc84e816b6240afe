/*
 * Hosts a two-tab screen with SearchXQActivity under TS_PROJ and SearchPersonActivity under
 * TS_PERSON. The tabs are switched through a radio group rather than the tab indicators. The
 * screen opens on the TS_PROJ tab, and an invite button sends signed-in users to InvitedActivity.
 */
package com.solvivo.neighbor;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TabHost;

import com.solvivo.neighbor.base.NeighborApplication;
import com.solvivo.util.common.Common;
import com.solvivo.util.view.DialogView;

public class SearchTabActivity extends TabActivity implements View.OnClickListener, RadioGroup.OnCheckedChangeListener {
	public static final String TS_PERSON = "TabSpecPerson";
	public static final String TS_PROJ = "TabSpecProj";
	private TabHost host;
	private RadioButton radio_person, radio_proj;
	private Button btn_yaoqing;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.searchtab);
		host = getTabHost();
		TabHost.TabSpec tsProj = host.newTabSpec(TS_PROJ).setIndicator(TS_PROJ);
		Intent intent = new Intent(this, SearchXQActivity.class);
		tsProj.setContent(intent);
		TabHost.TabSpec tsPerson = host.newTabSpec(TS_PERSON).setIndicator(TS_PERSON);
		Intent intent2 = new Intent(this, SearchPersonActivity.class);
		tsPerson.setContent(intent2);
		host.addTab(tsProj);
		host.addTab(tsPerson);
		RadioGroup group = (RadioGroup) this.findViewById(R.id.main_radio);
		radio_proj = (RadioButton) this.findViewById(R.id.radio_proj);
		radio_person = (RadioButton) this.findViewById(R.id.radio_person);

		group.setOnCheckedChangeListener(this);
		// The tab and its radio button are set together so the first screen and the checked button
		// agree.
		host.setCurrentTabByTag(TS_PROJ);
		radio_proj.setChecked(true);

		btn_yaoqing = (Button) findViewById(R.id.btn_yaoqing);
		btn_yaoqing.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// A UID that is empty or "-1" counts as not signed in and shows the login dialog
				// instead.
				if (!Common.isNullOrEmpty(NeighborApplication.getSelf().getUID())
						&& !"-1".equals(NeighborApplication.getSelf().getUID()))
					startActivity(new Intent(SearchTabActivity.this, InvitedActivity.class));
				else
					DialogView.loginDialog(SearchTabActivity.this);
			}
		});
	}

	@Override
	public void onClick(View v) {
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// Each case selects the tab whose radio button was checked; any other id is ignored.
		switch (checkedId) {
		case R.id.radio_proj:
			host.setCurrentTabByTag(TS_PROJ);
			radio_proj.setChecked(true);
			break;
		case R.id.radio_person:
			radio_person.setChecked(true);
			host.setCurrentTabByTag(TS_PERSON);
			break;
		}
	}

}
