/*
 * Adds pull-to-refresh to a ListView through a header kept hidden by negative top padding.
 * onTouchEvent tracks a downward drag that starts at the top, reveals the header by half the
 * finger travel, and moves through DONE, PULL, RELEASE and REFRESHING. setState keeps the arrow,
 * tips and spinner in step with the state. The listener gets onRefresh() on release, and the owner
 * must call onRefreshComplete(tag) to hide the header and save the time under that tag.
 */
package com.ellavel.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ellavel.yl.R;
import com.utils.cache.PerfHelper;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * A ListView with a pull header (layout head, added as the first list header). Pulling the top of
 * the list down past the header's height and releasing calls onRefresh(); onRefreshComplete(tag)
 * hides the header and records the time under tag.
 */
public class PullToRefreshListView extends ListView {
	public interface OnRefreshListener {
		void onRefresh();
	}

	static final int DONE = 0, PULL = 1, RELEASE = 2, REFRESHING = 3;
	OnRefreshListener listener;
	View head, progress;
	TextView arrow, tips, lastUpdated;
	int headHeight, state = DONE;
	/**
	 * -1 means no drag is being tracked; otherwise the y where tracking began.
	 */
	float startY = -1;

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		head = LayoutInflater.from(context).inflate(R.layout.head, null);
		arrow = (TextView) head.findViewById(R.id.head_arrowImageView);
		progress = head.findViewById(R.id.head_progressBar);
		tips = (TextView) head.findViewById(R.id.head_tipsTextView);
		lastUpdated = (TextView) head.findViewById(R.id.head_lastUpdatedTextView);
		// Measured unconstrained so the header reports its natural height before any layout; that
		// height is the hide offset and the release threshold.
		head.measure(0, 0);
		headHeight = head.getMeasuredHeight();
		setState(DONE);
		addHeaderView(head, null, false);
	}

	public void setOnRefreshListener(OnRefreshListener l) {
		listener = l;
	}

	public void onRefreshComplete(String tag) {
		String time = getContext().getString(R.string.pull_to_refresh_update)
				+ new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date());
		PerfHelper.setInfo("pull_refresh_" + tag, time);
		lastUpdated.setText(time);
		setState(DONE);
	}

	void setState(int s) {
		state = s;
		progress.setVisibility(s == REFRESHING ? View.VISIBLE : View.GONE);
		arrow.setVisibility(s == REFRESHING ? View.GONE : View.VISIBLE);
		arrow.setText(s == RELEASE ? "↑" : "↓");
		tips.setText(s == RELEASE ? R.string.pull_to_refresh_release_label
				: s == REFRESHING ? R.string.pull_to_refresh_refreshing_label : R.string.pull_to_refresh_pull_label);
		if (s == DONE) {
			// A negative top padding equal to the header's height pushes it fully above the list.
			head.setPadding(0, -headHeight, 0, 0);
		} else if (s == REFRESHING) {
			head.setPadding(0, 0, 0, 0);
		}
	}

	/** The hidden header has no height, so the first row at the top also counts. */
	boolean atTop() {
		return getChildCount() == 0 || getFirstVisiblePosition() <= 1 && getChildAt(0).getTop() >= 0;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			startY = atTop() ? ev.getY() : -1;
			break;
		case MotionEvent.ACTION_MOVE:
			// A drag that began mid-list starts being tracked once the list reaches the top during
			// the move.
			if (startY < 0 && atTop()) {
				startY = ev.getY();
			}
			if (startY >= 0 && state != REFRESHING) {
				// Finger travel is halved: 120 px of travel gives a pull of 60, so a 60 px header
				// needs 120 px of travel to reach RELEASE.
				int pull = (int) (ev.getY() - startY) / 2;
				if (pull > 0) {
					if (state == DONE && getTag() != null) {
						// Read back under the same key onRefreshComplete writes, so the list's tag
						// must match the tag the owner passes there.
						lastUpdated.setText(PerfHelper.getStringData("pull_refresh_" + getTag()));
					}
					setState(pull >= headHeight ? RELEASE : PULL);
					// Padding pull - headHeight reveals the header gradually: a pull of 0 keeps it
					// hidden, a pull equal to its height shows it fully, and more adds a gap above
					// it.
					head.setPadding(0, pull - headHeight, 0, 0);
				} else if (state != DONE) {
					setState(DONE);
				}
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// Only a release past the threshold refreshes; the header then stays visible and drags
			// are ignored until onRefreshComplete.
			if (state == RELEASE) {
				setState(REFRESHING);
				if (listener != null) {
					listener.onRefresh();
				}
			} else if (state == PULL) {
				setState(DONE);
			}
			startY = -1;
			break;
		}
		// The list still gets every event, so normal scrolling and clicks keep working.
		return super.onTouchEvent(ev);
	}
}
