/*
 * Shows a paged list of posts for one type, with an optional strip of second-level tabs that
 * switch the type. initData reads page 0 from the local store and then from the network on a
 * worker thread, and posts the results to the handler; update then builds or extends
 * OldPostAdapter and sends message 2 or 6 to remove or add the "more" footer. Footer taps run
 * loadmore, and pull-to-refresh runs GetDataTask. On a tab switch, dealSecondClieck saves the
 * current rows in the static listCache, and startSlip restores another type's rows or loads them.
 * Each worker records oldtype when it starts and drops its result if the type has changed since.
 */
package com.ellavel.yl.fragment;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ellavel.ad.ClientShowAd;
import com.ellavel.app.ShareApplication;
import com.ellavel.dao.DataSource;
import com.ellavel.entity.Data;
import com.ellavel.entity.DataTransport;
import com.ellavel.entity.Listitem;
import com.ellavel.entity.part;
import com.ellavel.view.PullToRefreshListView;
import com.ellavel.yl.R;
import com.ellavel.yl.adapter.OldPostAdapter;
import com.ellavel.yl.dao.Transaction;
import com.utils.BaseActivity;
import com.utils.Utils;
import com.utils.cache.DBHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

/**
 * 资讯fragment
 */
public class OldPostFragment extends Fragment implements BaseActivity {
	/**
	 * Bundle key under which oldtype is saved; onCreateView reads it back.
	 */
	private final static String KEY_CONTENT = "OldPostFragment:type";
	
	ListView listview = null;
	View list_footer = null;
	Data data = null;
	List<Listitem> items;
	View loading;
	Activity context;
	/**
	 * The type currently shown; every request and cache lookup uses it, and startSlip replaces it
	 * with the tag prefix of the tapped tab.
	 */
	public String oldtype = "";
	/**
	 * Next page to request; findView, initData and GetDataTask reset it to 0, and loadmore
	 * advances it after each non-empty result.
	 */
	public int page = 0;
	/**
	 * While true, a footer tap may start a load; the tap handler clears it and initfooter sets it
	 * again.
	 */
	boolean isloading = true;
	int visitem, totalitem, firstitem;
	/**
	 * Page size; a result with fewer rows than this is treated as the last page, and the footer is
	 * removed.
	 */
	final int count = 15;
	ProgressBar footer_pb;TextView footer_text; View footer_info;
	String parttype ;
	HorizontalScrollView second_content;
	LinearLayout second_items,container;
	 /**
	  * Whether data.obj was inserted at index 0 of the adapter as a head item.
	  */
	 public boolean hashead = true;
	float f = 0.0f;
	public OldPostFragment() {
	}
	/**
	 * list_adapter starts null, so the first update builds a fresh adapter instead of appending.
	 */
	public   OldPostFragment(String oldtype) {
		this.context = getActivity();
		this.oldtype = oldtype;
		list_adapter = null;
	}
	 @Override
		public void onSaveInstanceState(Bundle outState) {
			super.onSaveInstanceState(outState);
			// Saving the type lets a recreated fragment reload the same list instead of the
			// default empty type.
			outState.putString(KEY_CONTENT, oldtype);
		}
	 @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	public static OldPostFragment getnewFragment(String oldtype) {
		return new OldPostFragment(oldtype);

	}
	/**
	 * Kept across onCreateView calls, so a returning fragment reattaches its list instead of
	 * inflating and loading again.
	 */
	private View main_view;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup containers,
			Bundle savedInstanceState) {
		if ((savedInstanceState != null)
                && savedInstanceState.containsKey(KEY_CONTENT)) {
			oldtype = savedInstanceState.getString(KEY_CONTENT);
        }
		// The first call inflates and initialises, which starts the first load; later calls only
		// wrap the existing main_view in a new container.
		if(main_view==null){
			container= new LinearLayout(getActivity());
			main_view = inflater.inflate(R.layout.main_list,null);	
		initListFragment(getActivity(),main_view, oldtype);
		container.addView(main_view);
		}else{
		// Emptying the old container detaches main_view, because a View can have only one parent;
		// addView on an attached view throws IllegalStateException.
		container.removeAllViews();
		container= new LinearLayout(getActivity());
		container.addView(main_view);
		}
		return container;
	}

	 /**
		 * 初始化fragment
		 */
		public void initListFragment(Activity activity,View main_view,String type){
			this.context = activity;
			this.main_view = main_view;
			list_adapter = null;
			parttype=type;			
			findView();
			csl_r=activity.getBaseContext().getResources().getColorStateList(R.color.list_item_title_r);
		}
	@Override
	public void findView() {
		// The second-level tab bar is hidden in this layout.
		main_view.findViewById(R.id.second_layout).setVisibility(View.GONE);
		listview = (ListView) main_view.findViewById(R.id.infomationlist);
		// The same tag string is passed to onRefreshComplete when a refresh ends.
		listview.setTag("newtoq");
		listview.setBackgroundColor(getResources().getColor(R.color.EAEAEA));
		// The footer is inflated once; handler messages 6 and 2 add it to the list and remove it
		// again.
		list_footer =  LayoutInflater.from(context).inflate(R.layout.footer,null);
		footer_pb = (ProgressBar)list_footer.findViewById(R.id.footer_pb);
		footer_text = (TextView)list_footer.findViewById(R.id.footer_text);
		footer_info = list_footer.findViewById(R.id.info);
		page = 0;
		loading = main_view.findViewById(R.id.loading);
		move_items = (LinearLayout)main_view.findViewById(R.id.move_items);
		second_left = main_view.findViewById(R.id.second_left);
		second_right = main_view.findViewById(R.id.second_rigth);
		
		// Listeners need footer_info and listview, which are looked up above.
		addListener();
		initData(oldtype);
	}
	/**
	 * Snapshot of one type's list state for listCache: its rows, its next page, its load flag, and
	 * its footer count, where 0 means no footer was shown.
	 */
	class datatrans {
		public datatrans(List listdata, int page,boolean isloading,int footer) {
			this.listdata = listdata;
			this.page = page;
			this.footer = footer;
			this.isloading = isloading;
		}
		List listdata;
		int page;
		int footer;
		boolean isloading;

	}

	 LinearLayout move_items;
	 ImageView[] moves;TextView[] second_tv;
		public View second_left,second_right;
		
		/**
		 * Fills the tab strip from part rows whose part_type equals parttype. After that, a posted
		 * runnable adds one indicator per tab, and a second one clicks the first tab.
		 */
		public void initSecond() {
			second_content = (HorizontalScrollView) main_view.findViewById(R.id.second_content);
			second_items = (LinearLayout) main_view.findViewById(R.id.second_items);
			  final GestureDetector mGestureDetector = new GestureDetector(new GestureDetector.SimpleOnGestureListener() {

                  @Override
                  public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                          float velocityY) {
                      // This checks the scroll position after a fling. The right arrow hides when
                      // the content's right edge is in view, for example 800 = 320 + 480, and the
                      // left one shows. The left arrow hides at scroll 0, and both show in between.
                      if(second_items.getWidth()==second_content.getScrollX()+second_content.getWidth()){
                      	second_right.setVisibility(View.INVISIBLE);
                      	second_left.setVisibility(View.VISIBLE);
                      }else if(second_content.getScrollX()==0 ){
                      	second_left.setVisibility(View.INVISIBLE);
                      	second_right.setVisibility(View.VISIBLE);
                      }else{
                      	second_left.setVisibility(View.VISIBLE);
                      	second_right.setVisibility(View.VISIBLE);
                      }
                      return super.onFling(e1, e2, velocityX, velocityY);
                  }

        });
			 
        // Returning false leaves the event to the scroll view so it still scrolls; the detector
        // only observes it.
        second_content.setOnTouchListener(new View.OnTouchListener() { 
                  @Override
                  public boolean onTouch(View v, MotionEvent event) {   	
                           
                          mGestureDetector.onTouchEvent(event);
                          return false;
                  }

        });

		// second_tv
			DBHelper db = null;
			 db = DBHelper.getDBHelper();	
			List<part> part = null;
			try {
				// Single quotes are doubled so the type stays inside the SQL literal; for example,
				// a'b becomes 'a''b'.
				part = db.select_col("part_list", part.class, "part_type='" + String.valueOf(parttype).replace("'", "''") + "'", 0, 100);
			} catch (Exception e) {
				e.printStackTrace();
			}	
			final int count = part.size();
			moves = new ImageView[count];
			second_tv = new TextView[count];	
		
			boolean first = true;
			for (int i = 0; i < count; i++) {
				part p = part.get(i);
				TextView tv = (TextView)LayoutInflater.from(context).inflate(R.layout.second_text,null);
				View v = new View(context);
				// A 25×20 spacer follows each tab, and a spacer of the same size follows each
				// indicator, so each indicator sits under its tab.
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(25,20);	
				v.setLayoutParams(params);
				second_tv[i] = tv;
				tv.setText(part.get(i).part_name);
				if(first){
					oldview = tv;
					first=false;
				}
				tv.setClickable(true);
				// Tag is part_sa, an underscore, then the index, for example "12_0";
				// dealSecondClieck and startSlip split it on "_" to get the type and the indicator
				// slot.
				tv.setTag(p.part_sa + "_" + i);
				tv.setOnClickListener(dealSecondClieck);
				second_items.addView(tv);
				second_items.addView(v);
			}
		// Tab widths are read in a posted runnable rather than here, since getWidth returns 0
		// until a view is laid out; each indicator takes its tab's width.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				boolean isfirst=true;
				for (int i = 0; i < count; i++) {
					int w = second_tv[i].getWidth();
					int h = second_tv[i].getHeight();
					moves[i] =  new ImageView(context);
					View v = new View(context);
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(25,20);	
					v.setLayoutParams(params);
						if(isfirst){
							oldmove = moves[i];
							isfirst=false;
						}
						moves[i].setScaleType(ImageView.ScaleType.CENTER);
						moves[i].setImageResource(R.drawable.secondary_column_indicator);
						moves[i].setLayoutParams(new FrameLayout.LayoutParams(w,LinearLayout.LayoutParams.WRAP_CONTENT));
						moves[i].setVisibility(View.INVISIBLE);
						move_items.addView(moves[i]);
						move_items.addView(v);
				}
				 // Clicking the first tab programmatically runs it through dealSecondClieck and
				 // startSlip.
				 handler.postDelayed(new Runnable() {
						@Override
						public void run() {
						 	dealSecondClieck.onClick(oldview);	
						}
					}, 10);
			}
		}, 10); 
		}
		/**
		 * The tab currently selected; startSlip measures the slide from it and replaces it.
		 */
		View oldview;
		public View.OnClickListener dealSecondClieck = new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				// Only a tab whose type differs from oldtype does anything; for a tag "12_0" while
				// oldtype is "12", the tap is ignored.
				if(!oldtype.equals(v.getTag().toString().split("_")[0])){
					ShareApplication.mImageWorker.mImageCache.clearCaches();
					if(list_adapter!=null&&list_adapter.datas!=null&&list_adapter.datas.size()>0){
					 // Rows are saved under the outgoing type before the list is emptied, but only
					 // when there are rows, so an empty type is loaded again on return.
					 listCache.put(oldtype, new datatrans(list_adapter.datas, page, isloading,listview.getFooterViewsCount()));
					 list_adapter.datas = new ArrayList();
					 list_adapter.notifyDataSetChanged();
					 loading.setVisibility(View.VISIBLE);
					}					 
					 listview.removeFooterView(list_footer);
					startSlip(v,moves[Integer.parseInt(v.getTag().toString().split("_")[1])]);
				}
			}
		};
		ColorStateList csl_r;
	/**
	 * Pull-to-refresh reload of page 0 from the network; on success list_adapter is set to null,
	 * so update replaces the rows instead of appending.
	 */
	private class GetDataTask extends AsyncTask<Void, Void, String[]> {
		@Override
		protected String[] doInBackground(Void... params) {
			final String old=oldtype;
			try {
				page = 0;
				isloading = true;
				data = Transaction.getJsonData("http://api.example/api_v2.php?action=talk_what&type=2&sa=", oldtype, page, count, true,parttype);
				
				if (data != null && data.list != null && data.list != null && data.list.size() > 0) {
						// Compares oldtype with the value captured at the start, so a result for a
						// type the user has left is not shown.
						if(!oldtype.equals(old)){return new String[0];}
					list_adapter = null;
					handler.sendEmptyMessage(1);// 数据读取成功
				}
			} catch (Exception e) {
				e.printStackTrace();
				if (e instanceof JSONException) {
					handler.sendEmptyMessage(2);// 没有数据
				} else {
					handler.sendEmptyMessage(4);// 网络连接异常
				}
			}
			return new String[] {};
		}

		@Override
		protected void onPostExecute(String[] result) {
			((PullToRefreshListView) listview).onRefreshComplete("newtoq");
			super.onPostExecute(result);
		}
	}

	OldPostAdapter list_adapter = null;
	/**
	 * 异步请求数据
	 */
	public void loadmore() throws Exception {
			// Page 0 has already been shown by initData, so the first "more" request asks for page
			// 1.
			if (page == 0) {
				page++;
			}
			new Thread() {
				String old;
				@Override
				public void run() {		
					old=oldtype;
					try {
						// The local store is read first. With fewer than count rows, the network
						// page is fetched and the local rows are appended after it; for example, 6
						// local rows plus 15 fetched rows gives a list of 21.
						data = DataSource.list_fromDB(oldtype, page, count);
						List dbList =null;
						 if (data == null || data.list.size() < count) {
							 dbList = data!=null?data.list:null;
							data = Transaction.getJsonData("http://api.example/api_v2.php?action=talk_what&type=2&sa=", oldtype, page, count, false,parttype);
						}	
						 if (data != null && data.list != null && data.list.size()>0) {
							 if(dbList!=null){
								 data.list.addAll(dbList);
							 }
							  // When the type has changed, the function returns before page is
							  // advanced, so the new type's paging is left untouched.
							  if(!oldtype.equals(old)){return;}
							  handler.sendEmptyMessage(1);
							 page++;// 请求后page自+1，下次请求下一页数据
							 }
					} catch (Exception e) {
						e.printStackTrace();
						if (e instanceof JSONException) {
							handler.sendEmptyMessage(2);//没有数据
						} else {
							handler.sendEmptyMessage(4);//网络连接异常
						}
					}
				}
			}.start();
	}

	/**
	 * 刷新
	 */
	@Override
	public void update() {
		// Runs on the handler's thread. It resets the footer and hides the spinner, then either
		// builds a new adapter, with data.obj marked as the head at index 0, or appends data.list
		// to the existing one.
		initfooter();
		loading.setVisibility(View.GONE);
		if (data != null) {
			isloading = true;
			if (list_adapter == null) {
				if(data.obj!=null){
					  ((Listitem)data.obj).ishead="true";
					  hashead=true;
				  }else{
					  hashead=false;
				  }
				  list_adapter = new OldPostAdapter(context, data.list,listview,parttype);
				  if(hashead){
					  list_adapter.datas.add(0, (Listitem)data.obj);
				  }
				if(clientAd==null){
					clientAd = new ClientShowAd();
				}
				// The fixed ad is given the adapter before the adapter is set on the list.
				clientAd.showAdFIXED(context, 3, list_adapter, "");
				listview.setAdapter(list_adapter);
				
				// For example, 9 rows is below 15, so message 2 removes the footer; 15 rows sends
				// message 6, which adds the footer if it is missing.
				if(data.list.size()<count){
					handler.sendEmptyMessage(2);
				}else{
					handler.sendEmptyMessage(6);
				}
				
			} else {
				list_adapter.addDatas(data.list);
				if(data.list.size()<count){
					handler.sendEmptyMessage(2);
				}else{
					handler.sendEmptyMessage(6);
				}
			}
		}
		// Without a network connection, the footer is removed whatever was loaded.
		if(!Utils.isNetworkAvailable(getActivity())){
			handler.sendEmptyMessage(2);
		}
	}
	/**
	 * Created on the fragment's thread, so messages sent from worker threads run the UI work
	 * there. The codes are: 1 update, 2 remove footer, 6 add footer, 4 network error, 10004 no
	 * data, and 10005 image ready.
	 */
	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 10005:
				DataTransport dt = (DataTransport) msg.obj;
				// Finds the image view tagged with the image's url; when that row is off screen,
				// nothing is found and the image is skipped.
				View v = listview.findViewWithTag(dt.url);
				if (v != null) {
					((ImageView) v).setImageDrawable(dt.bit);
					v.setVisibility(View.VISIBLE);
					if(list_adapter!=null){
						list_adapter.notifyDataSetChanged();
					}
				}
				break;
		case 6:
			if( listview!=null&&list_footer!=null){
				// Checks the footer count so the footer is never added twice.
				if(listview.getFooterViewsCount()==0){
					listview.addFooterView(list_footer);
				}					
			}
			break;
		case 1:
			update();
			break;
		case 2:
			if(listview!=null&&list_footer!=null&&listview.getFooterViewsCount()>0){
				listview.removeFooterView(list_footer);
			}
			break;
		case 4:
			// Hides the spinner and resets the footer so the user can tap "more" again.
			Toast.makeText(context, R.string.network_error, 1000).show();
			loading.setVisibility(View.GONE);
			initfooter();
			break;
		case 10004:
			Toast.makeText(context, R.string.no_data, 1000).show();
			loading.setVisibility(View.GONE);		
			initfooter();
			break;
		}
		}

	};

	private void initfooter(){
	// The reset is posted to the handler, so callers on any thread get the footer back to its idle
	// text, and clickable, on the handler's thread.
	handler.post(new   Runnable(){
		@Override
		public void run() {
				isloading = true;
				footer_text.setText(context.getResources().getString(R.string.loading_n));
				footer_pb.setVisibility(View.GONE);
		}
	});
	}
	ClientShowAd clientAd;
	@Override
	public void addListener() {
		footer_info.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// isloading gates the footer click so "more" only loads while it is set; it is
				// cleared until the page's answer resets the footer, so a second tap loads nothing.
				if (isloading) {// 是否可以加载数据
					try {
						isloading = false;
						footer_text.setText(context.getResources().getString(R.string.loading));
						footer_pb.setVisibility(View.VISIBLE);
						loadmore();
					} catch (Exception e) {e.printStackTrace();
					}
				}
			}
		});		
		 ((PullToRefreshListView) listview).setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {

	            @Override
	            public void onRefresh() {
	                    // A new task is created for each pull, because an AsyncTask can execute
	                    // only once.
	                    new GetDataTask().execute();
	            }

		 });
	}
	/**
	 * Swaps in an empty row list without notifying; the update that follows appends the new rows
	 * to it, so they replace the old ones.
	 */
	public void clearAdapter(){
		 if(list_adapter!=null){
			 list_adapter.datas = new ArrayList();
		 }
	}
	 /**
	  * Static, so every instance shares it, keyed by type; entries stay until replaced.
	  */
	 static public Map<String, datatrans> listCache = new HashMap<String, datatrans>();
	/**
	 * 第一次加载数据
	 */
	@Override
	public void initData(final String type) {	
		// Shows the spinner and resets paging. A worker then shows the local page 0 at once
		// through message 1, and afterwards fetches page 0 from the network.
		loading.setVisibility(View.VISIBLE);
		page = 0;
		new Thread() {
			String old;
			@Override
			public void run() {
				old=oldtype;
				try {
					data = DataSource.list_fromDB(oldtype, 0, count);
					if(data!=null&&data.list!=null&&data.list.size()>0){
						clearAdapter();
						handler.sendEmptyMessage(1);// 数据读取成功
					}
					final Data net = Transaction.getJsonData("http://api.example/api_v2.php?action=talk_what&type=2&sa=", oldtype, 0, count, true,parttype);
					if(net!=null &&net.list!=null&&net.list.size()>0){// 保证数据不为空
						// A stale network result is discarded, the same way as in loadmore.
						if(!oldtype.equals(old)){return;}
					// The network result then replaces the local rows in a new adapter rather than
					// being appended, on the handler's thread after the local rows are shown.
					handler.post(new Runnable(){
						public void run(){data = net; list_adapter = null; update();}// 数据读取成功
					});
					}
				} catch (Exception e) {
					e.printStackTrace();
					if (e instanceof JSONException) {
						handler.sendEmptyMessage(2);//没有数据
					} else {
						handler.sendEmptyMessage(4);//网络连接异常
					}
				}
			}
		}.start();
	}


	@Override
	public void reflash() {
		if(list_adapter!=null){
			list_adapter.notifyDataSetChanged();
		}
	}
	ImageView oldmove;
	/**
	 * Hides the previous indicator, shows the new one and records it as oldmove for the next
	 * slide.
	 */
	private void updateCurView(View v){
		oldmove.setVisibility(View.INVISIBLE);
		v.setVisibility(View.VISIBLE);
		oldview.setVisibility(View.VISIBLE);
		oldmove = (ImageView) v;
	};
	public void startSlip(final View view,final View move) {

		// The indicator slides by the gap between tab left edges, for example from 0 to 120 moves
		// 120px. Fill is off, so it snaps back and updateCurView shows the target indicator at the
		// end.
		Animation	animation = new TranslateAnimation(
				0f, view.getLeft()-oldmove.getLeft(), 0f, 0f);

		animation.setDuration(200);// 设置动画持续时间
		animation.setFillAfter(false);
		animation.setFillBefore(false);
		animation.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationStart(Animation animation) {
			}
			public void onAnimationRepeat(Animation animation) {
			}
			@Override
			public void onAnimationEnd(Animation animation) {
				updateCurView(move);
			}
		});
		// The old indicator is animated, but oldview and oldtype change at once instead of at the
		// end of the animation.
		oldmove.startAnimation(animation);
		oldview = view;
	oldtype= view.getTag().toString().split("_")[0];			
		datatrans dr = listCache.get(oldtype);
		// A cached type restores its rows, page, load flag and footer without a request. The footer
		// comes back idle, as a load that the tab change cut off may never reset it.
		if(dr!=null){
			// 0不加   非0或-1 加
			if(list_adapter==null){
			list_adapter = new OldPostAdapter(context, dr.listdata, listview,parttype);}
			else{
				list_adapter.datas= dr.listdata;
			}
			isloading = dr.isloading;
			page = dr.page;	
			initfooter();
			// When the fixed ad was clicked earlier, list_adapter.remove() runs on the restored
			// rows.
			if(clientAd!=null&&clientAd.fixed_isclick){
				list_adapter.remove();
			}
			// A saved footer count of 0 means the list had no footer, for example on a last page,
			// so none is added back.
			if(dr.footer==0){
				listview.removeFooterView(list_footer);
			}else{
				if(listview.getFooterViewsCount()==0){	
					listview.addFooterView(list_footer);
				}}
			list_adapter.notifyDataSetChanged();
			loading.setVisibility(View.GONE);	
			// Restored lists always open at the top.
			listview.setSelection(0);	
		}else{
		// For a type not in the cache, the current adapter is kept; initData's clearAdapter and
		// update then fill it with the new type's rows.
		initData(oldtype);
		}
		second_items.invalidate();
	}
}
