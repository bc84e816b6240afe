/*
 * Lets the user pick a residential community and hands it back to the calling screen as the
 * activity result. On start, if a location city is known, a background GetCommunityListTask
 * fetches nearby communities into linearLayout2; otherwise a notice is shown instead. Pressing
 * search resets paging and calls doSearchByProName. That call either serves a page from the
 * searchResult cache or starts a task to fetch it; fetched pages are appended to the cache and
 * drawn two per row by showCommunityList. Tapping any entry finishes the activity with that
 * Community under the "communityname" extra.
 */
package com.solvivo.neighbor;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solvivo.neighbor.base.BaseActivity;
import com.solvivo.util.common.Common;
import com.solvivo.util.common.NetUtils;
import com.solvivo.util.entity.Community;
import com.solvivo.util.entity.QueryResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SelectCommunityActivity extends BaseActivity {
	private Button prevButton, nextButton, searchButton;
	private EditText inputContentEditText;
	private LinearLayout pageLayout, linearLayout3, linearLayout2;
	LinearLayout ll_searchLayout;
	private LayoutInflater mInflater;
	/**
	 * Set from the server's count on each successful search response; every page count below is
	 * the ceiling of this value over currentPageSize.
	 */
	private int searchCount;// 搜索结果总数
	private TextView noSearchResult, noAroundSolpTextView;
	/**
	 * Pages fetched so far, concatenated in order, so page p occupies indices
	 * (p-1)*currentPageSize up to p*currentPageSize; it is cleared whenever a new keyword is
	 * searched.
	 */
	private ArrayList<Community> searchResult = new ArrayList<Community>();
	private String proNameForSearch;
	private int currentPageSize = 10;
	/**
	 * One-based page shown to the user; the request sends currentPage - 1.
	 */
	private int currentPage = 1;
	private LinearLayout loadingLayout, loadingLayout2;
	/**
	 * Read only by the empty-list branch of showCommunityList; GetCommunityListTask keeps its own
	 * field of the same name, which shadows this one inside the task.
	 */
	private static String currentTag = "search";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setView(R.layout.select_community);
		setTitleBar("返回", "选择居住小区", null);
		mInflater = LayoutInflater.from(mContext);
		noAroundSolpTextView = (TextView) findViewById(R.id.noAroundSolp);
		noSearchResult = (TextView) findViewById(R.id.noSearchResult);
		searchButton = (Button) findViewById(R.id.search);
		inputContentEditText = (EditText) findViewById(R.id.inputcontent);
		prevButton = (Button) findViewById(R.id.prev);
		nextButton = (Button) findViewById(R.id.next);
		pageLayout = (LinearLayout) findViewById(R.id.pageLayout);
		linearLayout3 = (LinearLayout) findViewById(R.id.linearLayout3);
		ll_searchLayout = (LinearLayout) findViewById(R.id.ll_search);
		// Must run after all the findViewById calls above, because it attaches listeners to these
		// buttons.
		initCommunityLists();
	}

	public void initCommunityLists() {
		searchButton.setOnClickListener(searchListener);
		prevButton.setOnClickListener(pageClickListener);
		nextButton.setOnClickListener(pageClickListener);
		// Two separate inflated loading views, because one view can have only one parent at a
		// time.
		loadingLayout = (LinearLayout) mInflater.inflate(R.layout.loading,
				null);
		loadingLayout2 = (LinearLayout) mInflater.inflate(R.layout.loading,
				null);
		linearLayout2 = (LinearLayout) findViewById(R.id.linearLayout2);
		// With no located city the nearby query is skipped entirely and the "no nearby" text is
		// shown instead.
		if (Common.isNullOrEmpty(mApp.getLocationCity())) {
			linearLayout2.removeView(loadingLayout2);
			toast("当前无法定位");
			noAroundSolpTextView.setVisibility(View.VISIBLE);
		} else {
			new GetCommunityListTask("location").execute();
		}
	}

	private View.OnClickListener pageClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.prev:
				// Prev and next are made non-clickable at the page bounds and while a task is
				// running, which keeps currentPage between 1 and the last page.
				currentPage--;
				doSearchByProName();
				break;
			case R.id.next:
				currentPage++;
				doSearchByProName();
				break;
			}
		}
	};
	private View.OnClickListener searchListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Old rows are cleared before the input is checked, so an empty query also leaves the
			// list empty.
			linearLayout3.removeAllViews();
			noSearchResult.setVisibility(View.GONE);
			proNameForSearch = inputContentEditText.getText().toString();
			if (Common.isNullOrEmpty(proNameForSearch))
				toast("小区名称不能为空");
			else {
				ll_searchLayout.setVisibility(View.VISIBLE);
				// A new keyword invalidates the cache, so paging restarts at page 1 with nothing
				// cached.
				searchResult.clear();
				currentPage = 1;
				linearLayout3.addView(loadingLayout);
				doSearchByProName();
				// The keyboard is hidden only when a view holds focus, since the window token is
				// taken from the focused view.
				if(getCurrentFocus() != null){
					InputMethodManager manager = ((InputMethodManager) mContext.getSystemService(Activity.INPUT_METHOD_SERVICE));
					manager.hideSoftInputFromWindow(getCurrentFocus()
							.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				}
			}
		}
	};

	private void doSearchByProName() {
		// Hides the pager on page 1 until showCommunityList decides, from the response, whether it
		// is needed.
		if (currentPage == 1) {// 首位 无上一页
			pageLayout.setVisibility(View.GONE);
		}
		// 本地缓存不足当前页时请求
		if ((searchResult.size() + currentPageSize - 1) / currentPageSize < currentPage) {
			new GetCommunityListTask("search").execute();
		} else {
			List<Community> subList;
			// The last page takes whatever remains up to the end of the cache, for example
			// searchCount 23 gives 3 pages and page 3 slices indices 20 to 23; other pages slice a
			// full 10.
			if ((searchCount + currentPageSize - 1) / currentPageSize == currentPage) {
				subList = getSubList(searchResult, (currentPage - 1)
						* currentPageSize, searchResult.size());
			} else {
				subList = getSubList(searchResult, (currentPage - 1)
						* currentPageSize, currentPage * currentPageSize);
			}
			showCommunityList(linearLayout3, subList, "search");
		}
	}

	/**
	 * Copies elements from `from` up to `to` - 1 into a new list; returns null when the source is
	 * null, empty or shorter than `to`.
	 */
	private ArrayList<Community> getSubList(ArrayList<Community> orgList,
			int from, int to) {
		if (orgList == null || orgList.size() <= 0) {
			return null;
		}
		if (orgList.size() < to) {
			return null;
		}
		ArrayList<Community> subList = new ArrayList<Community>();
		for (int i = from; i < to; i++) {
			subList.add(orgList.get(i));
		}
		return subList;
	}

	/**
	 * Rebuilds the container from scratch; for "search" it first sets pager visibility and
	 * prev/next enablement from currentPage and the total page count, then lays entries out two
	 * per inflated row.
	 */
	public void showCommunityList(LinearLayout linearLayout, List<Community> list,
			String sign) {
		linearLayout.removeAllViews();
		if ("search".equals(sign)) {
			pageLayout.setVisibility(View.VISIBLE);
			if ((searchCount + currentPageSize - 1) / currentPageSize == 1) {// 如果只有一页
				pageLayout.setVisibility(View.GONE);
			} else {// 如果多于一页
				if (currentPage == 1) {// 首位 无上一页
					prevButton.setClickable(false);
					prevButton.setBackgroundResource(R.drawable.prev_unenabled);
				} else {
					prevButton.setClickable(true);
					prevButton.setBackgroundResource(R.drawable.prev);
				}
				if ((searchCount + currentPageSize - 1) / currentPageSize == currentPage) {// 如果是最后一页
					nextButton.setClickable(false);
					nextButton.setBackgroundResource(R.drawable.next_unenabled);
				} else {
					nextButton.setClickable(true);
					nextButton.setBackgroundResource(R.drawable.next);
				}
			}
		}
		int n = list.size();
		if (n > 0) {
			// Makes n/2 full rows from pairs i*2 and i*2+1; with n = 5 it builds rows (0,1) and
			// (2,3) and leaves item 4 for the odd-row branch.
			for (int i = 0; i < n / 2; i++) {
				Community community1 = new Community();
				View view = mInflater.inflate(
						R.layout.textview_item, null);
				TextView textView1 = (TextView) view
						.findViewById(R.id.textView1);
				textView1.setSelected(true);
				community1 = list.get(i * 2);
				textView1.setText(community1.L_xiaoqu);
				addClickListener(textView1, community1);

				TextView textView2 = (TextView) view
						.findViewById(R.id.textView2);
				textView2.setSelected(true);
				Community community2 = list.get(i * 2 + 1);
				textView2.setText(community2.L_xiaoqu);
				addClickListener(textView2, community2);
				linearLayout.addView(view);
			}
			if (n % 2 == 1) {
				Community community1 = new Community();
				View view = mInflater.inflate(
						R.layout.textview_item, null);
				TextView textView1 = (TextView) view
						.findViewById(R.id.textView1);
				community1 = list.get(n - 1);
				textView1.setText(community1.L_xiaoqu);
				textView1.setSelected(true);
				addClickListener(textView1, community1);

				TextView textView2 = (TextView) view
						.findViewById(R.id.textView2);
				textView2.setSelected(true);
				// INVISIBLE rather than GONE, so the empty second slot keeps its space in the row.
				textView2.setVisibility(View.INVISIBLE);
				linearLayout.addView(view);
			}
		} else {
			if ("location".equals(currentTag)) {
				noAroundSolpTextView.setVisibility(View.VISIBLE);
			} else {
				pageLayout.setVisibility(View.GONE);
				noSearchResult.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Each entry returns its own Community with RESULT_OK and closes the screen, so the caller
	 * reads the "communityname" extra.
	 */
	private void addClickListener(TextView textView,
			final Community community) {
		textView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(Activity.RESULT_OK, new Intent().putExtra(
						"communityname", community));
				finish();
			}
		});
	}

	/**
	 * 获取小区列表操作
	 *
	 */
	private final class GetCommunityListTask extends
			AsyncTask<Void, Void, QueryResult<Community>> {
		private Exception mException;
		private String currentTag;

		public GetCommunityListTask(String currentTag) {
			this.currentTag = currentTag;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Paging is blocked while a request is in flight so repeated taps cannot move
			// currentPage several times; onPostExecute re-enables it for searches only.
			prevButton.setClickable(false);
			nextButton.setClickable(false);
		}

		@Override
		protected QueryResult<Community> doInBackground(Void... params) {
			QueryResult<Community> xqList = null;
			Map<String, String> publicParams = new HashMap<String, String>();
			publicParams.put("method", "lpzd");
			// A search sends the trimmed keyword, type 1, the zero-based page and the user's
			// current city; the nearby branch sends type 2 with the stored coordinates and the
			// located city.
			if (currentTag == "search") {
				publicParams.put("keyword", proNameForSearch.trim());
				publicParams.put("type", "1");
				publicParams.put("page", (currentPage - 1) + "");
				publicParams.put("city", mApp.getCurrentCity());
			} else {
				publicParams.put("type", "2");
				publicParams.put("location1", mApp.getX());
				publicParams.put("location2", mApp.getY());
				publicParams.put("city", mApp.getLocationCity());
			}
			// Any network or parsing exception leaves xqList null, and onPostExecute treats that
			// the same as an empty result.
			try {
				xqList = NetUtils.getQueryResultByPullXml("xiaoqu.do", publicParams, "xiaoqu", Community.class);
			} catch (Exception e) {
			}
			return xqList;
		}

		@Override
		protected void onPostExecute(QueryResult<Community> result) {
			if ("location".equals(currentTag)) {
				linearLayout2.removeView(loadingLayout2);
			} else {
				prevButton.setClickable(true);
				nextButton.setClickable(true);
				linearLayout3.removeAllViews();
				noSearchResult.setVisibility(View.GONE);
			}

			List<Community> list = new ArrayList<Community>();
			boolean normal = false;
			if (result != null) {
				list = result.getList();
				if (list != null && list.size() > 0) {
					normal = true;
				}
			}

			if (normal) {
				if ("location".equals(currentTag)) {
					showCommunityList(linearLayout2, list, currentTag);
				} else {
					// The total comes from the response's count text; a non-numeric value would
					// throw NumberFormatException here.
					searchCount = Integer.valueOf(result.count);
					// Only the fetched page is drawn, while the cache gains it at the end; since
					// pages are fetched in order, page p lands in its own index range.
					searchResult.addAll(list);
					showCommunityList(linearLayout3, list, currentTag);
				}
			} else {
				if ("location".equals(currentTag)) {
					noAroundSolpTextView.setVisibility(View.VISIBLE);
				} else {
					// A failed fetch of a later page rolls currentPage back, so the page number
					// does not run ahead of what is cached.
					if (currentPage != 1) {
						currentPage--;
					}
					// 无结果时以输入内容作为可选小区
					Community community1 = new Community();
					View view = mInflater.inflate(
							R.layout.textview_item, null);
					TextView textView1 = (TextView) view
							.findViewById(R.id.textView1);
					textView1.setSelected(true);
					community1.L_xiaoqu = proNameForSearch;
					textView1.setText(community1.L_xiaoqu);
					textView1.setSelected(true);
					addClickListener(textView1, community1);
					TextView textView2 = (TextView) view
							.findViewById(R.id.textView2);
					textView2.setSelected(true);
					textView2.setVisibility(View.INVISIBLE);
					linearLayout3.addView(view);
				}
				if (mException != null) {
					pageLayout.setVisibility(View.GONE);
					toast(mException.getMessage());
				}
			}
		}
	}
}
