/*
 * Builds a dialog from the Upgrade passed in the intent extra. Confirming forwards that same
 * Upgrade to UpgradeDownload and closes this activity. When isupdate is "1" the dialog has no
 * negative button and cannot be cancelled, so downloading is the only way out; otherwise declining
 * or cancelling just finishes the activity.
 */
package com.solvivo.neighbor;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.solvivo.neighbor.base.BaseActivity;
import com.solvivo.neighbor.base.NeighborConstants;
import com.solvivo.util.entity.Upgrade;

/**
 * Offers the new version; confirming starts UpgradeDownload. A forced update ("1") can only be
 * confirmed.
 */
public class UpgradeDialog extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The caller must put a non-null Upgrade under NeighborConstants.UPGRADE; without it,
		// reading upgrade.newversion on the next line throws.
		final Upgrade upgrade = (Upgrade) getIntent().getSerializableExtra(NeighborConstants.UPGRADE);
		AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle("软件升级")
				.setMessage("发现新版本 " + upgrade.newversion + "，是否现在升级？")
				.setPositiveButton("立即升级", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						startActivity(new Intent(UpgradeDialog.this, UpgradeDownload.class)
								.putExtra(NeighborConstants.UPGRADE, upgrade));
						finish();
					}
				});
		if ("1".equals(upgrade.isupdate)) {
			builder.setCancelable(false);
		} else {
			builder.setNegativeButton("以后再说", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			}).setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					finish();
				}
			});
		}
		builder.show();
	}
}
