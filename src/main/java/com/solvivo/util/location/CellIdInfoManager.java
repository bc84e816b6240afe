/*
 * getCellIDInfo reads TelephonyManager.getAllCellInfo and converts each GSM or CDMA entry into a
 * CellIdInfo, skipping other radio types. It returns null when the call throws a SecurityException
 * or returns no list, and an empty list when no GSM or CDMA cell is present.
 */
package com.solvivo.util.location;

import android.content.Context;
import android.telephony.CellIdentityCdma;
import android.telephony.CellIdentityGsm;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.TelephonyManager;

import java.util.ArrayList;
import java.util.List;

/**
 * 基站信息
 */
public class CellIdInfoManager {
	/**
	 * The GSM and CDMA cells the phone sees, or null without location permission.
	 */
	public ArrayList<CellIdInfo> getCellIDInfo(Context context) {
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		List<CellInfo> infos;
		try {
			infos = tm.getAllCellInfo();
		} catch (SecurityException e) {
			return null;
		}
		if (infos == null) {
			return null;
		}
		ArrayList<CellIdInfo> cells = new ArrayList<CellIdInfo>();
		for (CellInfo info : infos) {
			CellIdInfo cell = new CellIdInfo();
			if (info instanceof CellInfoGsm) {
				CellIdentityGsm id = ((CellInfoGsm) info).getCellIdentity();
				cell.radioType = "gsm";
				cell.cid = id.getCid();
				cell.lac = id.getLac();
				cell.mcc = id.getMccString();
				cell.mnc = id.getMncString();
			} else if (info instanceof CellInfoCdma) {
				CellIdentityCdma id = ((CellInfoCdma) info).getCellIdentity();
				String operator = tm.getNetworkOperator();
				cell.radioType = "cdma";
				cell.cid = id.getBasestationId();
				cell.lac = id.getNetworkId();
				// CDMA cell identities carry no country code, so mcc is the first three characters
				// of the network operator string; a shorter string gives null.
				cell.mcc = operator.length() >= 3 ? operator.substring(0, 3) : null;
				cell.mnc = String.valueOf(id.getSystemId());
			} else {
				continue;
			}
			cells.add(cell);
		}
		return cells;
	}
}
