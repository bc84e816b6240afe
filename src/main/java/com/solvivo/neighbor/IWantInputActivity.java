/*
 * Lets the user pick a type from a gallery and post a short text of that type to the "want.do"
 * service. The type list comes from a static cache on NeighborApplication or, when that is null,
 * from a GetIWantTypeList request that fills the cache and then calls init(). init() builds the
 * screen, and setType() keeps typeName, typeId, the hint and the title in step with the gallery's
 * selection. The publish title button runs validate() and then AddWantList. Its success finishes
 * the activity and, when the caller passed a "typeId" extra, hands the new entry back through
 * setResult.
 */
package com.solvivo.neighbor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solvivo.neighbor.base.BaseActivity;
import com.solvivo.neighbor.base.NeighborApplication;
import com.solvivo.util.common.Common;
import com.solvivo.util.common.MyGallery;
import com.solvivo.util.common.NetUtils;
import com.solvivo.util.entity.IWantInfo;
import com.solvivo.util.entity.IWantType;
import com.solvivo.util.entity.QueryResult;
import com.solvivo.util.view.DialogView;

import java.util.HashMap;
import java.util.List;

public class IWantInputActivity extends BaseActivity {
	private MyGallery gallery;
	private String typeName;
	private EditText etContent;
	/**
	 * Budget behind the counter in tvNum; it only feeds the displayed number, e.g. 25 typed
	 * characters show 115.
	 */
	private int maxLenght = 140;
	private TextView tvNum;
	private RelativeLayout rlPrev;
	private RelativeLayout rlNext;
	/**
	 * Id of the type last chosen through setType(); sent as "wanttypeid" on submit and handed back
	 * to the caller.
	 */
	private String typeId;
	private List<IWantType> typeList;
	private Button btnRight;
	List<String> imagesUrl;
	/**
	 * Holds the caller's "typeId" extra; only whether it is non-null is used, to decide whether
	 * AddWantList returns a result.
	 */
	private String from;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		typeList = NeighborApplication.typeList;
		// The types are not cached yet, so init() runs only after GetIWantTypeList succeeds. If
		// that fetch fails, init() never runs, the views stay null and the failure is shown.
		if (typeList == null) {
			initViews();
			new GetIWantTypeList().execute();
		} else {
			init();
		}
	}

	/**
	 * Order matters: initDatas() sets typeName before bindMyGallery() reads it, and initViews()
	 * must follow setView() so findViewById finds this layout's views.
	 */
	private void init() {
		initDatas();
		setView(R.layout.iwantinput);
		setTitleBar("返回", "我想", "发布");
		initViews();
		bindMyGallery();
		etContent.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				int temp = maxLenght - s.length();
				tvNum.setText(Html.fromHtml("剩余<font color='#ff6600'><b>" + temp + "<b/></font>字"));
			}
		});
		// Shows the full budget at start, since afterTextChanged only fires on edits.
		tvNum.setText(Html.fromHtml("剩余<font color='#ff6600'><b>" + maxLenght + "<b/></font>字"));
		rlNext.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				setType(gallery.selectNext());
			}
		});
		rlPrev.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				setType(gallery.selectPrev());
			}
		});
	}

	private int defaultIndex;

	/**
	 * Picks the type whose name equals typeName; the loop never stops early, so with duplicate
	 * names the last match wins, and with no match index 0 is used.
	 */
	private void bindMyGallery() {
		defaultIndex = 0;
		for (int i = 0; i < typeList.size(); i++) {
			if (typeName.equals(typeList.get(i).name)) {
				defaultIndex = i;
			}
		}
		View.OnClickListener listener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Each item view's tag must hold its index as text, or parseInt throws.
				int position = Integer.parseInt(view.getTag().toString());
				setType(position);
				gallery.selectItem(position);
			}
		};
		gallery.init(this, typeList, listener, defaultIndex);
		gallery.requestLayout();
		// setType is called directly so the hint, typeId and title hold the default type before
		// any click.
		setType(defaultIndex);
		// 系统版本不是2.2、2.3、3.x、4.x时切换软键盘
		String ver = Build.VERSION.RELEASE;
		if (ver == null || !(ver.startsWith("2.3") || ver.startsWith("2.2") || ver.startsWith("3") || ver
				.startsWith("4"))) {
			((InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(0,
					InputMethodManager.HIDE_NOT_ALWAYS);

		}
	}

	/**
	 * 点击图标、滑动图标、以及初始化执行
	 * 
	 * @param i
	 */
	private void setType(int i) {
		// An index past the end of typeList leaves the current type unchanged.
		if (typeList == null || typeList.size() <= i)
			return;
		etContent.setHint(typeList.get(i).desc);
		typeName = typeList.get(i).name;
		typeId = typeList.get(i).id;
		setTitleBar("返回", "我想" + typeName, "发布");
	}

	public void initViews() {
		rlPrev = (RelativeLayout) findViewById(R.id.btn_prev);
		rlNext = (RelativeLayout) findViewById(R.id.btn_next);
		tvNum = (TextView) findViewById(R.id.tv_num);
		gallery = (MyGallery) findViewById(R.id.gallery);
		etContent = (EditText) findViewById(R.id.et_content);
		btnRight = (Button) findViewById(R.id.btn_right);
	}

	public void initDatas() {
		Intent intent = getIntent();
		typeName = intent.getStringExtra("typeName");
		from = intent.getStringExtra("typeId");
		if (typeList == null || typeList.size() <= 0)
			return;
		// A missing or empty typeName falls back to the first type; with an empty list typeName
		// may stay null, but bindMyGallery's loop then never reads it.
		if (typeName == null || "".equals(typeName)) {
			typeName = typeList.get(0).name;
		}
	}

	/**
	 * 
	 * @param mode
	 *            1------返回 0-------发布
	 */
	@Override
	protected void handleTitleEvent(int mode) {
		// Left asks for confirmation only when the field holds text; right starts submit().
		if (mode == TITLE_LEFT) {
			if (!Common.isNullOrEmpty(etContent.getText().toString()))
				exit();
			else
				finish();
		} else if (mode == TITLE_RIGHT) {
			submit();
		}
	}

	private void exit() {
		new AlertDialog.Builder(this).setTitle("提示信息").setMessage("是否放弃发布想法？")
				.setNegativeButton("否", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).setNeutralButton("是", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				}).show();
	}

	/**
	 * ---返回键处理------------------------------------------------------------------------------------
	 * ------------
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// etContent may be null while the type list is still loading and init() has not run.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (etContent != null && !Common.isNullOrEmpty(etContent.getText().toString()))
				exit();
			else
				finish();
			// super.onKeyDown is not called for back, so only the dialog or finish() decides what
			// happens.
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}

	public void submit() {
		// Whitespace-only text fails validate() and nothing is sent.
		Common.hideSoftKeyBoard((Activity) mContext);
		if (!validate()) {
			return;
		}
		new AddWantList().execute();
	}

	public boolean validate() {
		if (TextUtils.isEmpty(etContent.getText().toString().trim())) {
			toast("内容不能为空");
			return false;
		}
		return true;
	}

	public class AddWantList extends AsyncTask<Void, Void, QueryResult<IWantInfo>> {
		@Override
		protected QueryResult<IWantInfo> doInBackground(Void... params) {
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("method", "add");
			// userid and xiaoquid come from the app's current user; content is sent trimmed, while
			// the result handed back uses the untrimmed text.
			map.put("userid", mApp.getUID());
			map.put("wanttypeid", typeId);
			map.put("xiaoquid", mApp.getCurrentUser().L_xiaoqu_ID);
			map.put("content", etContent.getText().toString().trim());
			QueryResult<IWantInfo> result = null;
			try {
				// Any exception leaves result null, which onPostExecute reports as a network
				// error.
				result = NetUtils.getQueryResultByPullXml("want.do", map, "want", IWantInfo.class);
			} catch (Exception e) {
			}
			return result;
		}

		@Override
		protected void onPreExecute() {
			Common.showLoading(mContext);
			// Hiding the publish button while the request runs keeps a second tap from starting
			// another request.
			btnRight.setVisibility(View.INVISIBLE);
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(QueryResult<IWantInfo> result) {
			try {
				btnRight.setVisibility(View.VISIBLE);
				Common.cancelLoading();
				// "1" means success and "2" brings up the login dialog; anything else, including
				// null, gives the failure toast.
				if (result != null && "1".equals(result.result)) {
					toast(result.message);
					if (from != null) {
						Intent intent = new Intent();
						intent.putExtra("content", etContent.getText().toString());
						if (result.getList() != null && result.getList().size() > 0) {
							IWantInfo info = result.getList().get(0);
							// wantId is added only when the response lists at least one entry.
							intent.putExtra("wantId", info.L_ID);
						}
						intent.putExtra("typeId", typeId);
						// Result code 1 is set only for callers that passed a typeId extra; others
						// just see the activity finish.
						setResult(1, intent);
					}
					finish();
				} else if (result != null && "2".equals(result.result)) {
					DialogView.loginDialog(mContext);
				} else {
					toast("网络错误,添加想法失败");
				}
			} catch (Exception e) {
				e.printStackTrace();
				toast("网络错误,添加想法失败");
			}
			super.onPostExecute(result);
		}
	}

	public class GetIWantTypeList extends AsyncTask<Void, Void, QueryResult<IWantType>> {
		@Override
		protected QueryResult<IWantType> doInBackground(Void... params) {
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("method", "typelist");
			map.put("type", "1");
			QueryResult<IWantType> result = null;
			try {
				// Types are read from "xiaoqudetail" elements; a thrown exception gives null.
				result = NetUtils.getQueryResultByPullXml("want.do", map, "xiaoqudetail", IWantType.class);
			} catch (Exception e) {
			}
			return result;
		}

		@Override
		protected void onPreExecute() {
			Common.showLoading(mContext);
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(QueryResult<IWantType> result) {
			try {
				Common.cancelLoading();
				if (result != null && "1".equals(result.result)) {
					// Caching the list on NeighborApplication lets later launches skip this
					// request and go straight to init().
					NeighborApplication.typeList = result.getList();
					typeList = NeighborApplication.typeList;

					init();
				} else {
					// A null result falls back to the net_error string.
					toast(result != null ? result.message : getString(R.string.net_error));
				}
			} catch (Exception e) {
			}
		}
	}
}
