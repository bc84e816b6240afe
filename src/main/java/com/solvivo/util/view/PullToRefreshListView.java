/*
 * Adds a header row that drives a refresh through a small state machine held in mRefreshState. The
 * state is TAP_TO_REFRESH at rest, PULL_TO_REFRESH and RELEASE_TO_REFRESH while a finger drags the
 * list down from its top, and REFRESHING until the owner calls one of the onRefreshComplete
 * methods. onTouchEvent grows the header's top padding to follow the drag and decides what to do
 * on release. startRefresh switches the header to its busy look and then calls the
 * OnRefreshListener.
 */
package com.solvivo.util.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.solvivo.neighbor.R;

/**
 * List whose one header row (position 0) refreshes it: pulled down past its own height and
 * released, or tapped while it shows the tap label.
 */
public class PullToRefreshListView extends ListView {
	private static final int TAP_TO_REFRESH = 1;
	private static final int PULL_TO_REFRESH = 2;
	private static final int RELEASE_TO_REFRESH = 3;
	private static final int REFRESHING = 4;

	private OnRefreshListener mOnRefreshListener;
	private View mRefreshView;
	private ImageView mRefreshViewImage;
	private ProgressBar mRefreshViewProgress;
	private TextView mRefreshViewText;
	private TextView mRefreshViewLastUpdated;
	private int mRefreshState;
	private int mRefreshOriginalTopPadding;
	private int mRefreshViewHeight;
	/**
	 * -1 means no drag has begun; the first qualifying move stores its y here.
	 */
	private float mPullStartY = -1;
	private boolean mPulling;

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mRefreshView = LayoutInflater.from(context).inflate(R.layout.pull_to_refresh_header, this, false);
		mRefreshViewImage = (ImageView) mRefreshView.findViewById(R.id.pull_to_refresh_image);
		mRefreshViewProgress = (ProgressBar) mRefreshView.findViewById(R.id.pull_to_refresh_progress);
		mRefreshViewText = (TextView) mRefreshView.findViewById(R.id.pull_to_refresh_text);
		mRefreshViewLastUpdated = (TextView) mRefreshView.findViewById(R.id.pull_to_refresh_updated_at);
		// Every reset goes back to this padding, so the header keeps its layout height at rest.
		mRefreshOriginalTopPadding = mRefreshView.getPaddingTop();
		mRefreshView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mRefreshState == TAP_TO_REFRESH) {
					startRefresh();
				}
			}
		});
		// Because it is added in the constructor, the header is always position 0, which
		// onRefreshComplete relies on with setSelection(1).
		addHeaderView(mRefreshView);
		resetHeader();
	}

	public void setOnRefreshListener(OnRefreshListener onRefreshListener) {
		mOnRefreshListener = onRefreshListener;
	}

	public void setLastUpdated(CharSequence lastUpdated) {
		mRefreshViewLastUpdated.setText(lastUpdated);
		mRefreshViewLastUpdated.setVisibility(lastUpdated != null ? View.VISIBLE : View.GONE);
	}

	private void setHeaderPadding(int top) {
		mRefreshView.setPadding(mRefreshView.getPaddingLeft(), top, mRefreshView.getPaddingRight(),
				mRefreshView.getPaddingBottom());
	}

	private void setPullState(int state) {
		// Only a change of state touches the label and the arrow, so repeated moves in one state
		// leave them as they are.
		if (mRefreshState != state) {
			mRefreshState = state;
			mRefreshViewText.setText(state == RELEASE_TO_REFRESH ? R.string.pull_to_refresh_release_label
					: R.string.pull_to_refresh_pull_label);
			// The arrow turns over once the pull passes the header's height.
			mRefreshViewImage.setRotation(state == RELEASE_TO_REFRESH ? 180 : 0);
			mRefreshViewImage.setVisibility(View.VISIBLE);
		}
	}

	private void startRefresh() {
		prepareForRefresh();
		if (mOnRefreshListener != null) {
			mOnRefreshListener.onRefresh();
		}
	}

	/**
	 * Also for callers that start a refresh from code; until resetHeader runs, REFRESHING blocks
	 * both pulls and taps.
	 */
	public void prepareForRefresh() {
		setHeaderPadding(mRefreshOriginalTopPadding);
		mRefreshViewImage.setVisibility(View.GONE);
		mRefreshViewProgress.setVisibility(View.VISIBLE);
		mRefreshViewText.setText(R.string.pull_to_refresh_refreshing_label);
		mRefreshState = REFRESHING;
	}

	/**
	 * As prepareForRefresh, and scrolls the header into view (a refresh started from code).
	 */
	public void prepareForRefresh1() {
		prepareForRefresh();
		setSelection(0);
	}

	public void resetHeader() {
		mRefreshState = TAP_TO_REFRESH;
		setHeaderPadding(mRefreshOriginalTopPadding);
		mRefreshViewText.setText(R.string.pull_to_refresh_tap_label);
		mRefreshViewImage.setVisibility(View.GONE);
		mRefreshViewProgress.setVisibility(View.GONE);
	}

	/**
	 * Resets the header and, when it shows, scrolls to the first row.
	 */
	public void onRefreshComplete() {
		resetHeader();
		// A bottom above 0 means part of the header is on screen; selecting row 1, the first data
		// row, scrolls it away.
		if (mRefreshView.getBottom() > 0) {
			setSelection(1);
		}
	}

	public void onRefreshComplete(CharSequence lastUpdated) {
		setLastUpdated(lastUpdated);
		onRefreshComplete();
	}

	/**
	 * For a later page: the list keeps its position.
	 */
	public void onRefreshComplete1(CharSequence lastUpdated) {
		setLastUpdated(lastUpdated);
		resetHeader();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float y = event.getY();
		switch (event.getAction()) {
		case MotionEvent.ACTION_MOVE:
			// No pull is tracked while refreshing, when the list is not at its first row, or when
			// the header is partly scrolled off.
			if (mRefreshState == REFRESHING || getFirstVisiblePosition() != 0 || mRefreshView.getTop() < 0) {
				mPullStartY = -1;
				break;
			}
			if (mPullStartY < 0) {
				mPullStartY = y;
				mRefreshViewHeight = mRefreshView.getHeight();
			}
			// The header follows the finger at half speed: a drag of 130 px gives pull 65, which
			// is past a 60 px header, so a release would refresh.
			int pull = (int) (y - mPullStartY) / 2;
			if (pull > 0) {
				mPulling = true;
				setHeaderPadding(mRefreshOriginalTopPadding + pull);
				setPullState(pull > mRefreshViewHeight ? RELEASE_TO_REFRESH : PULL_TO_REFRESH);
				// Consuming the move keeps the list itself from scrolling while the header
				// stretches.
				return true;
			}
			// Dragging back above the start point cancels the pull state.
			if (mRefreshState != TAP_TO_REFRESH) {
				resetHeader();
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mPullStartY = -1;
			if (mPulling) {
				// The list saw no move, so it must not take this gesture for a click.
				event.setAction(MotionEvent.ACTION_CANCEL);
				mPulling = false;
				// A release past the header's height refreshes; a release short of it snaps back.
				if (mRefreshState == RELEASE_TO_REFRESH) {
					startRefresh();
				} else if (mRefreshState == PULL_TO_REFRESH) {
					resetHeader();
				}
			}
			break;
		}
		return super.onTouchEvent(event);
	}

	public interface OnRefreshListener {
		void onRefresh();
	}
}
