/*
 * Shows a full-screen, swipeable gallery of a user's photos, which arrive as comma-separated
 * intent extras. A title bar and a bottom bar hide themselves after about three seconds, and they
 * toggle whenever the gallery calls handleAnim. The photo list and the parallel id list are both
 * indexed by curPosition, which onItemSelected and the two buttons keep in step with the gallery.
 * When isMyInfo is set, the same buttons instead run UserProcessTask to make the current photo the
 * profile photo or to delete it. A successful delete removes the entry from both lists and sets
 * RESULT_OK.
 */
package com.solvivo.neighbor;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.os.MessageQueue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solvivo.neighbor.base.BaseActivity;
import com.solvivo.neighbor.base.NeighborApplication;
import com.solvivo.util.common.Common;
import com.solvivo.util.common.NetUtils;
import com.solvivo.util.common.UtilLog;
import com.solvivo.util.entity.Result;
import com.solvivo.util.view.DialogView;
import com.solvivo.util.view.PhotoGallery;

import java.util.ArrayList;
import java.util.HashMap;

public class UserInfoPicActivity extends BaseActivity implements View.OnClickListener,AdapterView.OnItemSelectedListener,PhotoGallery.IAnimListener{

	private PhotoGallery gallery;
	GalleryAdapter adapter;
	/**
	 * Parallel to listIds: index i here is the photo whose id is at index i there. Both are filled
	 * in the same loop and removed together after a delete.
	 */
	private ArrayList<String> list = new ArrayList<String>();
	private ArrayList<String> listIds = new ArrayList<String>();
	private Context mContext;
	private ImageButton iv_pre,iv_next;
	private RelativeLayout rl_title;
	private LinearLayout ll_bottom;
	/**
	 * Mirrors list.size(); it is set in onCreate and recomputed after a delete, and the adapter
	 * and the button bounds read it.
	 */
	private int count;
	private TextView tv_title;
	private int width, height;
	/**
	 * Read once per second by DelayAnimTask's background thread; setting it true before three
	 * seconds pass stops the bars from auto-hiding.
	 */
	private boolean stopAnim;
	private Button ib_back;
	private int curPosition = -1;
	private String userid, pic;
	private boolean isMyInfo;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		setContentView(R.layout.user_info_pic);
		gallery = (PhotoGallery) findViewById(R.id.gallery);
		gallery.setFadingEdgeLength(0);
		gallery.setAnimListener(this);

		Intent it = getIntent();
		String photos = it.getStringExtra("photos");
		String picIds = it.getStringExtra("picid");
		userid = it.getStringExtra("userid");
		pic = it.getStringExtra("pic");
		isMyInfo = it.getBooleanExtra("ismyinfo", false);
		// Starting index; if it is past the last photo it is clamped, e.g. 5 with 3 photos becomes
		// 2.
		curPosition = it.getIntExtra("typeId", -1);
		if (!Common.isNullOrEmpty(photos)) {
			width = getWindowManager().getDefaultDisplay().getWidth();
			height = getWindowManager().getDefaultDisplay().getHeight();

			String[] allpic = photos.split(",");
			// The loop indexes allpicids with the same i as allpic, so the id string needs at
			// least as many entries as there are photos.
			String[] allpicids = picIds.split(",");
			count = allpic.length;
			if (curPosition >= count) {
				curPosition = count - 1;
			}
			for (int i = 0; i < count; i++) {
				list.add(allpic[i]);
				listIds.add(allpicids[i]);
			}
			ensureUI();
			registerListener();
			adapter = new GalleryAdapter();
			gallery.setAdapter(adapter);
			gallery.setSelection(curPosition);
			gallery.setOnItemSelectedListener(this);
			// start the auto-hide countdown once the UI has settled
			Looper.myQueue().addIdleHandler(new MessageQueue.IdleHandler() {
				public boolean queueIdle() {
					stopAnim = false;
					new DelayAnimTask().execute();
					// Returning false unregisters the idle handler, so the countdown starts once
					// per creation rather than on every idle moment.
					return false;
				}
			});
		} else
			finish();

	}
	
	private void ensureUI() {
		iv_pre = (ImageButton) findViewById(R.id.iv_pre);
		iv_next = (ImageButton) findViewById(R.id.iv_next);
		rl_title = (RelativeLayout) findViewById(R.id.rl_title);
		ll_bottom = (LinearLayout) findViewById(R.id.ll_bottom);
		tv_title = (TextView) findViewById(R.id.tv_title);
		ib_back = (Button) findViewById(R.id.ib_back);
		
		
	}
	
	private void registerListener(){
		// In own-info mode the two navigation buttons get set/delete drawables, and onClick
		// branches on the same flag.
		if(isMyInfo){
			iv_pre.setBackgroundResource(R.drawable.user_pic_set);
			iv_next.setBackgroundResource(R.drawable.user_pic_del);
		}
		iv_pre.setOnClickListener(this);
		iv_next.setOnClickListener(this);
		ib_back.setOnClickListener(this);
	}

	/**
	 * Counts whole seconds up to three, then toggles the bars on the UI thread only if stopAnim
	 * stayed false the whole time.
	 */
	private final class DelayAnimTask extends
			AsyncTask<Void, Void, Boolean> {

		protected void onPostExecute(Boolean ifDo) {
			if (ifDo)
				setAnim();
		}

		int time = 0;

		protected Boolean doInBackground(Void... params) {
			try {
				while (time != 3 && !stopAnim) {
					Thread.sleep(1000);
					time++;
				}
				// The loop exits either at three seconds or on stopAnim, so the flag is checked
				// again to tell which happened.
				if (stopAnim)
					return false;
				else
					return true;
			} catch (InterruptedException e) {
				e.printStackTrace();
				return false;
			}
		}
	}

	/**
	 * Toggles the bars. When the title is shown, the out animations start and both bars go GONE.
	 * Otherwise both become VISIBLE first, so that the in animations have visible views to run on.
	 */
	public void setAnim() {
		if (rl_title.isShown()) {
			Animation al = AnimationUtils.loadAnimation(mContext, R.anim.recommend_tab_out);
			Animation ar = AnimationUtils.loadAnimation(mContext, R.anim.picture_out);
			rl_title.startAnimation(al);
			ll_bottom.startAnimation(ar);
			rl_title.setVisibility(View.GONE);
			ll_bottom.setVisibility(View.GONE);
		} else {
			rl_title.setVisibility(View.VISIBLE);
			ll_bottom.setVisibility(View.VISIBLE);
			Animation al = AnimationUtils.loadAnimation(mContext, R.anim.recommend_tab_in);
			Animation ar = AnimationUtils.loadAnimation(mContext, R.anim.picture_in);
			rl_title.startAnimation(al);
			ll_bottom.startAnimation(ar);
		}
	}

	/**
	 * Lets the pending auto-hide be cancelled; DelayAnimTask sees the change at its next
	 * one-second check.
	 */
	public void setStopAnim(boolean stopAnim) {
		this.stopAnim = stopAnim;
	}

	public class GalleryAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			// Clamps position into 0..count-1, e.g. -1 returns the first entry and count+2 returns
			// the last.
			if (position <= 0)
				return list.get(0);
			else if (position >= count - 1)
				return list.get(count - 1);
			else
				return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			String url = list.get(position);
			try {
				// Passes the entry through Common.getImgPath with the screen size; if that throws,
				// the raw entry is used unchanged.
				url = Common.getImgPath(url, width, height);
			} catch (Exception e) {
			}

			ImageView iv;
			// The ImageView is stored as the row's tag, so recycled rows skip findViewById.
			if (convertView == null) {
				convertView = LayoutInflater.from(mContext).inflate(R.layout.big_image, null);
				iv = (ImageView) convertView.findViewById(R.id.big_image);
				convertView.setTag(iv);
			} else {
				iv = (ImageView) convertView.getTag();
			}

			UtilLog.e("url", "url="+url);
			// Entries starting with "http" go to the application's picture manager with a loading
			// placeholder; any other entry is treated as a local file path.
			if (url.startsWith("http")) {
				NeighborApplication.getSelf().getPictrueManager().download(url, iv, R.drawable.a_image_loding_big);
			}else{
				try {
					BitmapFactory.Options options = new BitmapFactory.Options();
					// Subsamples the decoded file to cut memory use; if decoding throws, the
					// placeholder is shown as the background instead.
					options.inSampleSize = 5;
					iv.setImageBitmap(BitmapFactory.decodeFile(url, options));
				} catch (Exception e) {
					iv.setBackgroundResource(R.drawable.a_image_loding_big);
				}
			}
			return convertView;
		}
	}
	boolean isDelete = false;
	
	@Override
	public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
		curPosition = position;
		// The title is one-based, e.g. position 0 of 4 shows "1 / 4".
		tv_title.setText(position + 1 + " / " + count);
		// Only in browse mode: next is disabled on the last photo and previous on the first, and
		// each is re-enabled anywhere else.
		if (!isMyInfo) {
			
			if (curPosition == count-1) {
				iv_next.setEnabled(false);
			}
			if (curPosition > 0){
				iv_pre.setEnabled(true);
			}
			if (curPosition == 0) {
				iv_pre.setEnabled(false);
			}
			if (curPosition < count-1)
				iv_next.setEnabled(true);
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ib_back:
			finish();
			overridePendingTransition(R.anim.zoom_enter, R.anim.zoom_exit);
			break;
		case R.id.iv_pre:
			if(isMyInfo){
				new UserProcessTask().execute("setphoto");
			}else{
				// Moves the selection back one and updates the button states directly, using the
				// same rules as onItemSelected.
				if(curPosition>0){
					gallery.setSelection(--curPosition);
					if (curPosition == 0) {
						iv_pre.setEnabled(false);
					}
					if (curPosition < count-1)
						iv_next.setEnabled(true);
				}
				
			}
		
			break;
		case R.id.iv_next:
			if(isMyInfo){
				// Deleting asks for confirmation first; only the positive button starts the task.
				AlertDialog.Builder builder = new AlertDialog.Builder(mContext).setMessage("确定删除照片？");
				builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						new UserProcessTask().execute("delpic");
					}
				}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();}
				}).show();
			}else{
				if(curPosition<count-1){
					gallery.setSelection(++curPosition);
					if (curPosition == count-1) {
						iv_next.setEnabled(false);
					}
					if (curPosition > 0){
						iv_pre.setEnabled(true);
					}
				}
			}
			
			break;

		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.zoom_enter, R.anim.zoom_exit);
	}

	@Override
	public void handleAnim() {
		this.setAnim();
	}
	/**
	 * Sends the requested method plus the current photo to "user.do" through
	 * NetUtils.getBeanByPullXml and parses the reply as a Result, with a cancellable loading
	 * dialog shown meanwhile.
	 */
	private final class UserProcessTask extends AsyncTask<String, Void, Result> {
		private boolean isCancel;
		private String method;
		@Override
		protected Result doInBackground(String... params) {
			// Any exception leaves result null, which onPostExecute reports as a network error.
			Result result = null;
			try {
				method = params[0];
				HashMap<String, String> map = new HashMap<String, String>();
				
				map.put("method", method);
				if ("delpic".equals(method)) {
					map.put("userid", userid);
					map.put("picid", listIds.get(curPosition));
					// When the photo being deleted equals the "pic" extra, the request also
					// carries "isphoto" and the current uid.
					if (list.get(curPosition).equals(pic)) {
						map.put("isphoto", "1");
						map.put("uid", mApp.getUID());
					}
				} else if("setphoto".equals(method)){
					map.put("userid", mApp.getUID());
					map.put("photo", list.get(curPosition));
				}
				// "photo" is sent for every method, including delpic.
				map.put("photo", list.get(curPosition));
				result = NetUtils.getBeanByPullXml("user.do", map, Result.class);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return result;
		}

		@Override
		protected void onPreExecute() {
			Common.showLoading(mContext, new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					Common.cancelLoading();
					// Dismisses the loading dialog and marks the task cancelled, so a late reply
					// is ignored by onPostExecute.
					onCancelled();
				}
			});
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			cancel(true);
			isCancel = true;
		}

		@Override
		protected void onPostExecute(Result result) {
			// The reply is dropped if the task was cancelled or the activity is finishing.
			if (!isCancel && !isFinishing()) {
				Common.cancelLoading();
				if (result != null) {
					toast(result.message);
					if ("delpic".equals(method)) {
						// On "100" the entry at curPosition leaves both lists and the title is
						// refreshed, e.g. deleting index 1 of 3 shows "2 / 2".
						if ("100".equals(result.Result)) {
							list.remove(curPosition);
							listIds.remove(curPosition);
							adapter.notifyDataSetChanged();
							count = list.size();
							if(count == 0){
								tv_title.setText("0 / 0");
							}else {
								tv_title.setText((curPosition+1) + " / " + count);
							}
							isDelete = true;
							setResult(RESULT_OK);
							toast("删除图片成功！");
						}else{
							toast("删除图片失败！");
						}
					}else if ("setphoto".equals(method) && "1".equals(result.result)) {
						setResult(RESULT_OK);
					}else if ("2".equals(result.result)) {
						DialogView.login(mContext);
					}
				} else {
					toast(getResources().getString(R.string.net_error));
				}
			}
		}
	}
}
