/*
 * Shows a paged list of comments for the item whose ID comes in the launching intent. It supports
 * sort switching, pull-to-refresh, a tap-to-load-more footer and up/down votes on a chosen
 * comment. Worker threads fetch pages with Transaction.getComments using the shared fields
 * mOrderType, mId, mPageIndex and mPageTimesCount, then post numbered messages to mHandler, which
 * changes the list and footer on the UI thread. init and RefreshData replace mComments with a
 * fresh first page, while updateData appends later pages through message 1. Tapping a row stores
 * its position in index and its holder in oldHolder, which sendTopDown then reads to animate and
 * to pick the comment being voted on.
 */
package com.ellavel.yl.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ellavel.dao.ClientInfo;
import com.ellavel.view.PullToRefreshListView;
import com.ellavel.yl.R;
import com.ellavel.yl.dao.Transaction;
import com.ellavel.yl.entity.Comment;
import com.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 评论页
 */
public class CommentActivity extends Activity {
	private final static String TAG = "CommentActivity";
	/**
	 * Sort codes passed as the first argument to getComments; mOrderType always holds one of these
	 * two.
	 */
	private final static String TYPE_COUNT = "0";
	private final static String TYPE_TIME = "1";
	/**
	 * Next page to request; it advances by one after each page that arrives, save an empty first page.
	 */
	private int mPageIndex = 0;
	/**
	 * Also the threshold for the last page: a page with fewer items than this gets message 2,
	 * which removes the load-more footer, and a full page gets message 6.
	 */
	private int mPageTimesCount = 15; // 每页加载15条
	private String mId = "";
	private ImageView mReturn;
	private ImageView mComment;
	private TextView mOrderByCount;
	private TextView mOrderByTime;
	private Activity mContext;
	private Resources mResources;
	private PullToRefreshListView mCommentList;
	private CommentAdapter mAdapter;
	private ArrayList<Comment> mComments = new ArrayList<Comment>();
	/**
	 * Adapter position of the row whose vote bar is open, or -1 before any tap; getView uses it to
	 * reopen the bar on whichever recycled view now shows that row.
	 */
	private int index = -1;
	/**
	 * Holder of the row with the open vote bar; sendTopDown and the animation listener act on it.
	 */
	private ViewHolder oldHolder;
	/**
	 * Shared fade-and-rise animation played on a vote icon; the end listener hides the icons of
	 * oldHolder.
	 */
	private AnimationSet anims;
	private AlphaAnimation out;
	private TranslateAnimation up;
	private LinearLayout mLoadLayout;
	/**
	 * Stops a second load-more request while one is running; the worker thread clears it when the
	 * page arrives or the request throws.
	 */
	private boolean isLoading = false;
	private View mListFooter;
	private ProgressBar mListFooterProgressBar;
	private TextView mListFooterText;
	private View mListFooterView;
	/**
	 * Page fetched by updateData; it is handed to the handler as the message object instead of
	 * being written into mComments from the worker thread.
	 */
	private ArrayList<Comment> temp;
	private String mOrderType = TYPE_COUNT; //按推数排序

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before setContentView, or the window feature request fails.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.toppost_comment);
		initLayout();
	}

	private void initLayout() {
		// A missing extra leaves mId null, and init then fetches nothing.
		mId = getIntent().getStringExtra("ID");
		mContext = CommentActivity.this;
		mResources = getResources();
		anims = new AnimationSet(true);
		mListFooter = LayoutInflater.from(mContext).inflate(R.layout.footer,
				null);
		mListFooterProgressBar = (ProgressBar) mListFooter.findViewById(R.id.footer_pb);
		mListFooterProgressBar.setVisibility(View.GONE);
		mListFooterText = (TextView) mListFooter.findViewById(R.id.footer_text);
		mListFooterView = mListFooter.findViewById(R.id.info);
		mLoadLayout = (LinearLayout) findViewById(R.id.loading);
		mReturn = (ImageView) findViewById(R.id.comment_return);
		mComment = (ImageView) findViewById(R.id.comment_reply);
		mOrderByCount = (TextView) findViewById(R.id.order_by_count);
		mOrderByTime = (TextView) findViewById(R.id.order_by_time);
		mCommentList = (PullToRefreshListView) findViewById(R.id.comment_list);
		// The same "comment" tag is passed to onRefreshComplete when a pull refresh ends.
		mCommentList.setTag("comment");
		mListFooterView.setOnClickListener(mLoadMore);
		mCommentList.setOnItemClickListener(mItemListener);
		mCommentList
				.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
					public void onRefresh() {
						new RefreshData().execute();
					}
				});
		mReturn.setOnClickListener(mListener);
		mComment.setOnClickListener(mListener);
		out = new AlphaAnimation(1, 0);
		out.setDuration(1400);
		// Moves from the view's own position up by half its height while out fades it from opaque
		// to clear.
		up = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0.f,
				TranslateAnimation.RELATIVE_TO_SELF, 0.f,
				TranslateAnimation.RELATIVE_TO_SELF, 0.f,
				TranslateAnimation.RELATIVE_TO_SELF, (float) -0.5);
		up.setDuration(1400);
		anims.setDuration(1600);
		anims.addAnimation(out);
		anims.addAnimation(up);
		// Keeps the icon at its faded end state until the end listener makes it invisible.
		anims.setFillAfter(true);
		anims.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationStart(Animation anim) {
			}

			public void onAnimationRepeat(Animation anim) {
			}

			public void onAnimationEnd(Animation anim) {
				if (oldHolder != null) {
					oldHolder.mIUp.setVisibility(View.INVISIBLE);
					oldHolder.mIDown.setVisibility(View.INVISIBLE);
				}
			}
		});
		this.init();
	}
	
	/**
	 * Acts only when the tapped order differs from the current one, so a tap on the active order
	 * does nothing. Otherwise it restarts from page 0 in the new order, shows the loading overlay
	 * and swaps the two button backgrounds.
	 */
	public void onOptionsMenu(View view){
		switch(view.getId()){
		//按推数排序
		case R.id.order_by_count:
			if(!mOrderType.equals(TYPE_COUNT)){
				mOrderType = TYPE_COUNT;
				// Reset before init so the worker asks for the first page in the new order.
				mPageIndex = 0;
				this.init();
				mLoadLayout.setVisibility(View.VISIBLE);
				mOrderByCount.setBackgroundResource(R.drawable.article_comment_select_s);
				mOrderByTime.setBackgroundResource(R.drawable.article_comment_select_btn);
			}
			break;
		//按时间排序
		case R.id.order_by_time:
			if(!mOrderType.equals(TYPE_TIME)){
				mOrderType = TYPE_TIME;
				mPageIndex = 0;
				this.init();
				mLoadLayout.setVisibility(View.VISIBLE);
				mOrderByCount.setBackgroundResource(R.drawable.article_comment_select_btn);
				mOrderByTime.setBackgroundResource(R.drawable.article_comment_select_s);
			}
			break;
		}
	}

	/**
	 * Fetches page mPageIndex on a new thread and replaces mComments with it. A non-empty page
	 * advances mPageIndex and sends 1 to redraw, then 2 or 6 to set the footer; for example, 15
	 * items give 6 and 9 items give 2. A JSONException sends 10004 and any other exception sends
	 * 4. A null or empty page sends no message, so mPageIndex stays where it is.
	 */
	private void init() {
		if (mId != null && mId.length() > 0) {
			new Thread(new Runnable() {
				public void run() {
					try {
						// The field is assigned on the worker thread; the adapter only reads it
						// again after message 1 reaches the UI thread.
						CommentActivity.this.mComments = (ArrayList<Comment>) Transaction
								.getComments(mOrderType, mId, mPageIndex,
										mPageTimesCount);
					} catch (Exception e) {
						e.printStackTrace();
						if(e instanceof JSONException)
							mHandler.sendEmptyMessage(10004);
						else
							mHandler.sendEmptyMessage(4);
						return;
					}
					if (mComments != null && mComments.size() > 0) {
						mPageIndex++;
						mHandler.sendEmptyMessage(1);
						if (mComments.size() < mPageTimesCount)
							mHandler.sendEmptyMessage(2);
						else
							mHandler.sendEmptyMessage(6);
					}
				}
			}).start();
		}
	}

	/**
	 * The first call creates the adapter and attaches it to the list; later calls only notify it.
	 * Both paths hide the loading overlay.
	 */
	private void updateLayout() {
		if (mAdapter == null) {
			mAdapter = new CommentAdapter(mContext);
			mCommentList.setAdapter(mAdapter);
		} else {
			mAdapter.notifyDataSetChanged();
		}
		mLoadLayout.setVisibility(View.INVISIBLE);
	}

	/**
	 * Created on the UI thread, so every case runs there. Codes: 1 refresh list (after appending the
	 * page in obj, if any), 2 remove footer, 4 network error, 6 add footer, 10004 no comment data.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				if (msg.obj != null)
					mComments.addAll((ArrayList<Comment>) msg.obj);
				updateLayout();
				break;
			case 2:
				// The footer-count check keeps repeated 2 messages from removing the footer twice;
				// case 6 uses the same check to avoid adding it twice.
				if (mCommentList != null && mListFooter != null
						&& mCommentList.getFooterViewsCount() > 0)
					mCommentList.removeFooterView(mListFooter);
				break;
			case 4:
				// The handler already runs on the UI thread, so this Runnable runs at once. It
				// resets the footer from its loading state back to the idle text so the user can
				// tap again.
				mContext.runOnUiThread(new Runnable() {
					public void run() {
						Toast.makeText(mContext, R.string.network_error,
								Toast.LENGTH_SHORT).show();
						mLoadLayout.setVisibility(View.INVISIBLE);
						mListFooterProgressBar.setVisibility(View.GONE);
						mListFooterText.setText(mResources
								.getString(R.string.loading_n));
					}
				});
				break;
			case 6:
				if (mCommentList != null && mListFooter != null
						&& mCommentList.getFooterViewsCount() == 0)
					mCommentList.addFooterView(mListFooter);
				break;
			case 10004:
				mContext.runOnUiThread(new Runnable() {
					public void run() {
						mLoadLayout.setVisibility(View.GONE);
						Toast.makeText(mContext, R.string.no_comment_data, Toast.LENGTH_SHORT)
								.show();
					}
				});
				break;
			default:
				break;
			}
		}
	};

	private AdapterView.OnItemClickListener mItemListener = new AdapterView.OnItemClickListener() {
		// Because getItemId returns the position, id is the index into mComments. The list reports
		// -1 for header and footer rows, so those are skipped.
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			if (id >= 0) {
				// Closes the previously open bar first, so at most one vote bar is visible.
				if (oldHolder != null)
					oldHolder.mLayout.setVisibility(View.GONE);
				CommentActivity.this.index = (int) id;
				CommentActivity.this.oldHolder = (ViewHolder) view.getTag();
				CommentActivity.this.oldHolder.mLayout
						.setVisibility(View.VISIBLE);
			}
		}
	};

	/**
	 * Shared by the return and reply buttons and by every row's up and down buttons. Votes go to
	 * the comment at index, the row last tapped.
	 */
	private View.OnClickListener mListener = new View.OnClickListener() {
		public void onClick(View v) {
			switch (v.getId()) {
			// 返回键
			case R.id.comment_return:
				finish();
				break;
			// 评论
			case R.id.comment_reply:
				// Opens TopCommentActivity with the same ID extra so the reply goes to this item.
				Intent intent = new Intent();
				intent.setClass(mContext, TopCommentActivity.class);
				intent.putExtra("ID", mId);
				startActivity(intent);
				break;
			// 顶
			case R.id.comment_up:
				sendTopDown(1, CommentActivity.this.index);
				break;
			// 踩
			case R.id.comment_down:
				sendTopDown(2, CommentActivity.this.index);
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Reads mComments directly on each call, so replacing or appending to that list followed by
	 * notifyDataSetChanged is enough to redraw.
	 */
	private class CommentAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public CommentAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return mComments.size();
		}

		@Override
		public Object getItem(int position) {
			return mComments.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder mHolder;
			// Inflates the row and looks up its views only for a new view; recycled views reuse
			// the holder stored in their tag.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.toppost_comment_item,
						null);
				mHolder = new ViewHolder();
				mHolder.mUserTime = (TextView) convertView
						.findViewById(R.id.comment_user);
				mHolder.mComment = (TextView) convertView
						.findViewById(R.id.comment_content);
				mHolder.mLayout = (LinearLayout) convertView
						.findViewById(R.id.comment_up_down);
				mHolder.mTotalUp = (TextView) convertView
						.findViewById(R.id.comment_total_up);
				mHolder.mTotalDown = (TextView) convertView
						.findViewById(R.id.comment_total_down);
				mHolder.mUp = (TextView) convertView
						.findViewById(R.id.comment_up);
				mHolder.mDown = (TextView) convertView
						.findViewById(R.id.comment_down);
				mHolder.mIUp = (ImageView) convertView
						.findViewById(R.id.comment_i_up);
				mHolder.mIDown = (ImageView) convertView
						.findViewById(R.id.comment_i_down);
				mHolder.mCommentCount = (TextView) convertView
						.findViewById(R.id.comment_count);
				mHolder.mUp.setOnClickListener(mListener);
				mHolder.mDown.setOnClickListener(mListener);
				convertView.setTag(mHolder);
			} else
				mHolder = (ViewHolder) convertView.getTag();
			// Visibility must be set on every bind because views are recycled. The view that now
			// shows index becomes oldHolder, so votes animate the icon that is on screen.
			if (CommentActivity.this.index == position) {
				CommentActivity.this.oldHolder = mHolder;
				mHolder.mLayout.setVisibility(View.VISIBLE);
			} else {
				mHolder.mLayout.setVisibility(View.GONE);
			}
			Comment temp = mComments.get(position);
			String format = mResources.getString(R.string.comment_user);
			// The format string takes the name, or a default name when it is null or empty,
			// followed by the time.
			String userTime = String.format(format,
					temp.mName != null && temp.mName.length() > 0 ? temp.mName
							: mResources
									.getString(R.string.user_name_default),
					temp.mTime);
			mHolder.mUserTime.setText(userTime);
			mHolder.mComment.setText(temp.mContent);
			mHolder.mTotalUp.setText(temp.mUpTimes + "");
			mHolder.mCommentCount.setText("顶贴数：" + temp.mUpTimes);
			mHolder.mTotalDown.setText(temp.mDownTimes + "");
			return convertView;
		}
	}

	static class ViewHolder {
		TextView mUserTime;
		TextView mComment;
		TextView mTotalUp;
		TextView mTotalDown;
		TextView mUp;
		TextView mDown;
		LinearLayout mLayout;
		ImageView mIUp;
		ImageView mIDown;
		TextView mCommentCount;
	}

	/**
	 * Pull-to-refresh: on a background thread it resets to page 0 and replaces mComments, sending
	 * the same message sequence as init. Here every exception sends 4, including JSON errors.
	 * onPostExecute ends the pull state whether or not the fetch succeeded.
	 */
	private class RefreshData extends AsyncTask<Void, Void, String[]> {
		@Override
		protected String[] doInBackground(Void... params) {
			// 刷新到第一页
			mPageIndex = 0;
			try {
				mComments = (ArrayList<Comment>) Transaction.getComments(
						mOrderType, mId, mPageIndex, mPageTimesCount);
			} catch (Exception e) {
				e.printStackTrace();
				mHandler.sendEmptyMessage(4);
				return new String[0];
			}
			if (mComments != null && mComments.size() > 0) {
				mPageIndex++;
				mHandler.sendEmptyMessage(1);
				if (mComments.size() < mPageTimesCount)
					mHandler.sendEmptyMessage(2);
				else
					mHandler.sendEmptyMessage(6);
			}
			return new String[0];
		}

		@Override
		protected void onPostExecute(String[] result) {
			mCommentList.onRefreshComplete("comment");
			super.onPostExecute(result);
		}
	}

	/**
	 * The footer's info area starts the next page; isLoading drops taps while a request is
	 * running.
	 */
	private View.OnClickListener mLoadMore = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (!isLoading) {
				isLoading = true;
				mListFooterProgressBar.setVisibility(View.VISIBLE);
				mListFooterText.setText(mResources.getString(R.string.loading));
				updateData();
			}
		}
	};

	/**
	 * Appends the next page. If no page has arrived yet (mPageIndex 0), page 1 is requested. For
	 * example, after a first page of 15, mPageIndex is 1; a tap fetches page 1 and advances the
	 * index to 2. If that page has 7 items they are appended and message 2 removes the footer. A
	 * non-null empty page still advances the index and removes the footer.
	 */
	private void updateData() {
		temp = new ArrayList<Comment>();
		if (mPageIndex == 0) {
			mPageIndex = mPageIndex + 1;
		}
		new Thread(new Runnable() {
			public void run() {
				try {
					temp = (ArrayList<Comment>) Transaction.getComments(
							mOrderType, mId, mPageIndex, mPageTimesCount);
				} catch (Exception e) {
					e.printStackTrace();
					isLoading = false;
					mHandler.sendEmptyMessage(4);
					return;
				}
				if (temp != null) {
					mPageIndex = mPageIndex + 1;
					isLoading = false;
					// The page travels as msg.obj, so the handler appends it on the UI thread
					// before redrawing.
					mHandler.obtainMessage(1, temp).sendToTarget();
					CommentActivity.this.mContext.runOnUiThread(new Runnable() {
						public void run() {
							mListFooterProgressBar.setVisibility(View.GONE);
							mListFooterText.setText(mResources
									.getString(R.string.loading_n));
						}
					});
					if (temp.size() < mPageTimesCount)
						mHandler.sendEmptyMessage(2);
					else
						mHandler.sendEmptyMessage(6);
				}
			}
		}).start();
	}


	/**
	 * code 1 votes up and code 2 votes down on mComments at index. The progress dialog and the
	 * icon animation start on the UI thread before the request is sent. If the server replies with
	 * code 1, the local count goes up by one and the list redraws; otherwise the server's msg text
	 * is shown. Any exception, whether network, JSON or index, dismisses the dialog and shows the
	 * failure toast.
	 */
	private void sendTopDown(final int code, final int index) {
		Utils.showProcessDialog(mContext, mResources.getString(R.string.setting_account_load));
		switch (code) {
		case 1:
			this.oldHolder.mIUp.setVisibility(View.VISIBLE);
			this.oldHolder.mIUp.startAnimation(anims);
			break;
		case 2:
			this.oldHolder.mIDown.setVisibility(View.VISIBLE);
			this.oldHolder.mIDown.startAnimation(anims);
			break;
		}
		new Thread(new Runnable() {
			public void run() {
				try {
					List<NameValuePair> param = new ArrayList<NameValuePair>();
					// The query carries the comment's mUid and the vote code; the parameter list
					// is empty.
					String response = ClientInfo
							.getinfo("http://api.example/api_v2.php?action=top.comment&cid="
									+ CommentActivity.this.mComments.get(index).mUid
									+ "&type=" + code, param);
					JSONObject object = new JSONObject(response);
					Utils.dismissProcessDialog();
					if (object.getInt("code") == 1) {
						Utils.showToast(R.string.send_success);
						if (code == 1) {
							Comment comment = CommentActivity.this.mComments
									.get(index);
							comment.mUpTimes++;
						} else if (code == 2) {
							Comment comment = CommentActivity.this.mComments
									.get(index);
							comment.mDownTimes++;
						}
						CommentActivity.this.mContext
								.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										CommentActivity.this.mAdapter
												.notifyDataSetChanged();
									}
								});
					} else {
						Utils.showToast(object.getString("msg"));
					}
				} catch (Exception e) {
					e.printStackTrace();
					Utils.dismissProcessDialog();
					Utils.showToast(R.string.send_failure);
				}
			}
		}).start();
	}
}
