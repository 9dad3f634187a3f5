/*
 * Shows a list of weibo posts that it fetches over HTTP and renders through a cached view holder;
 * tapping a row opens WeiboInfoActivity with that post. The first load asks for "0" as pagetime,
 * lastid and pageflag. loadmore then runs on a worker thread and uses the last loaded post as the
 * cursor for older posts. It reports its results through the inherited handler as message codes 1,
 * 2 or 4. The inherited fields page, oldtype, data and handler are shared between the UI thread
 * and that worker.
 */
package com.ellavel.yl.fragment;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ellavel.app.ShareApplication;
import com.ellavel.entity.Data;
import com.ellavel.fragment.ListFragment;
import com.ellavel.weibo.WeiboImageView;
import com.ellavel.weibo.WeiboItemInfor;
import com.ellavel.yl.R;
import com.ellavel.yl.utils.StringUtils;
import com.ellavel.yl.weibo.WeiboDao;
import com.ellavel.yl.weibo.WeiboInfoActivity;
import com.utils.FinalVariable;

import java.text.SimpleDateFormat;
import java.util.List;

import org.json.JSONException;

public class TestWeiboListFragment extends ListFragment<WeiboItemInfor> {
	
	/**
	 * Bundle key under which parttype survives recreation of the fragment.
	 */
	private static final String KEY_CONTENT = "TestWeiboListFragment:parttype";
	
	Drawable defaultimage;
	View listhead;
	SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
	
	public static ListFragment<WeiboItemInfor> newInstance(String type) {
		TestWeiboListFragment tf = new TestWeiboListFragment();
		tf.init(type);
		return tf;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup containers,
			Bundle savedInstanceState) {
		// Restores only when parttype is still null, so a value already set through init wins over
		// the saved one.
		if(parttype == null && savedInstanceState != null && savedInstanceState.containsKey(KEY_CONTENT)) {
			parttype = savedInstanceState.getString(KEY_CONTENT);
			
		}
		return super.onCreateView(inflater, containers, savedInstanceState);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString(KEY_CONTENT, parttype);
	}

	@Override
	public void onfindView(View view) {
		getResources();
		
		setSecond(false);
	}
	
	@Override
	public void itemClick(WeiboItemInfor item, int position) {
		// The receiver must read the post under the key "weoboInfo" exactly as spelled, which
		// requires WeiboItemInfor to be Serializable.
		Intent intent = new Intent(this.getActivity(),WeiboInfoActivity.class);
		Bundle bundle = new Bundle();
		bundle.putSerializable("weoboInfo", item);
		intent.putExtra("sname", "qq");
		intent.putExtras(bundle);
		startActivity(intent);
	}

	@Override
	public View getListHeadview(WeiboItemInfor item){
		// Returning null means this list builds no header row from an item.
		return null;
	}
	
	@Override
	public View getListItemview(View itemView, WeiboItemInfor info, int position) {
		Viewitem holder;
		// The first inflation caches every child lookup in the tag, and recycled rows reuse that
		// holder. Each bind therefore has to set visibility itself, or state left by an earlier
		// post shows through.
		if (itemView == null) {
			itemView = LayoutInflater.from(getActivity()).inflate(R.layout.wb_list_items, null);
			holder=new Viewitem();
			holder.create_time = (TextView)itemView.findViewById(R.id.wb_create_time);
			holder.nopic = (ImageView) itemView.findViewById(R.id.wb_no_pc);
			holder.user_img = (ImageView)itemView.findViewById(R.id.wb_user_img);
			holder.user_name = (TextView)itemView.findViewById(R.id.wb_user_name);
			holder.text = (TextView)itemView.findViewById(R.id.wb_text);
			holder.text_img = (WeiboImageView)itemView.findViewById(R.id.myimageview);
			holder.retweeted = (LinearLayout)itemView.findViewById(R.id.wv_retweeted);
			holder.status = (TextView)itemView.findViewById(R.id.wb_status);
			holder.img = (WeiboImageView)itemView.findViewById(R.id.wb_img);
			holder.source = (TextView)itemView.findViewById(R.id.wb_source);
			
			holder.ccount = (TextView)itemView.findViewById(R.id.wb_pinglun_count);
			holder.rcount = (TextView)itemView.findViewById(R.id.wb_zhuanfa_count);
			
			holder.zf_username = (TextView)itemView.findViewById(R.id.wb_zf_username);
			
			itemView.setTag(holder);
		} else {
			holder = (Viewitem)itemView.getTag();
		}
		
		if(info!=null){
			String img = info.getThumbnail_pic();
			// A null or empty thumbnail hides both the picture and the no-picture view.
			if("".equals(img)||img==null){
				holder.text_img.setVisibility(View.GONE);
				holder.nopic.setVisibility(View.GONE);
			}else{
				// The thumbnail goes into the inner txt_view, while setImg receives both the
				// thumbnail and the bmiddle URL; downImg also makes text_img VISIBLE again on a
				// recycled row.
				downImg(holder.text_img.txt_view, holder.text_img, img,"thumb_");
				holder.text_img.setImg(img, info.getBmiddle_pic());
				holder.nopic.setVisibility(View.GONE);
			}
			holder.text_img.isThumb = true;
			holder.img.isThumb = true;
			holder.user_name.setText(info.getName());
			holder.create_time.setText(StringUtils.timeStatus(info.getCreated_at()));
			holder.text.setText(Html.fromHtml(info.getText()));
			// The retweet block is shown only when the post carries an original post, whose
			// picture is handled the same way as the main one.
			if(info.getRetweeted()!=null){
				holder.retweeted.setVisibility(View.VISIBLE);
				holder.zf_username.setText(info.getRetweeted().getName());
				holder.status.setText(Html.fromHtml(info.getRetweeted().getText()));
				String img1 = info.getRetweeted().getThumbnail_pic();
				if(!"".equals(img1)&&img1!=null){
					downImg(holder.img.txt_view, holder.img, img1,"thumb_");
					holder.img.setImg(img1, info.getRetweeted().getBmiddle_pic());
					holder.nopic.setVisibility(View.GONE);
				}else{
					holder.img.setVisibility(View.GONE);
				}
			}else{
				holder.retweeted.setVisibility(View.GONE);
			}
			// The comment field shows comments plus reposts, so cCount "3" and rCount "5" display
			// 8 while rcount shows 5. A non-numeric count throws NumberFormatException out of this
			// method.
			int disppc = Integer.parseInt(info.getcCount())+Integer.parseInt(info.getrCount());
			holder.ccount.setText(disppc+"");
			holder.rcount.setText(info.getrCount());
			// Concatenation turns the Spanned from fromHtml into plain text, so the source shows
			// without its markup.
			holder.source.setText("来自"+Html.fromHtml(info.getSource()));
		}
		return itemView;
	}
	
	@Override
	public void loadmore() throws Exception{
        // Page 0 becomes 1 before the request, so the first loadmore counts the first page as
        // already loaded.
        if(page == 0){
        	page++;
        }
       new Thread(){
    	   String old;
    	public void run() {
    		// Captures oldtype when the thread starts, so a type switch during the request can be
    		// detected afterwards.
    		old = oldtype;
    		List<WeiboItemInfor> db = null;
    		try {
    			if (data != null) {
					db = (List<WeiboItemInfor>) data.list;
				}
				// Asks for posts older than the last one loaded: its created string goes in as
				// pagetime, its id as lastid, and pageflag is "1". The page becomes data only when it
				// holds posts, so a failed or empty load keeps the last page to continue from.
				Data d = getDataFromNet(base_url, oldtype,
						db.get(db.size() - 1).getCreated_str(),db.get(db.size() - 1).id,
						"1",parttype);
				if (d != null && d.list != null && d.list.size() > 0) {
					// If the type changed meanwhile, the page is dropped silently and neither a
					// handler message nor onDataLoadComplete follows.
					if (!oldtype.equals(old)) {
						return;
					}
					// Message 1 carries the new Data, 2 means no posts and 4 means a non-JSON
					// failure; their handling lives in the inherited handler.
					handler.obtainMessage(1, d).sendToTarget();
					page++;
				} else {
					handler.sendEmptyMessage(2);
				}
				// Also reached for an empty result, so listeners receive d even when it holds no
				// posts.
				onDataLoadComplete(d);
			} catch (Exception e) {
				onDataError(e);
				e.printStackTrace();
				// A JSONException is reported like an empty page (2) rather than as a connection
				// failure (4).
				if (e instanceof JSONException) {
					handler.sendEmptyMessage(2);
				} else {
					handler.sendEmptyMessage(4);
				}
			}
		};
	}.start();
	}
	/**
	 * Loads the URL into lv through the shared image worker and then shows mainView; a null or
	 * empty URL changes nothing.
	 */
	private void downImg(final ImageView lv, final WeiboImageView mainView, String url,String tag) {
		if (!"".equals(url) && url != null) {
			ShareApplication.mImageWorker.loadImage(url, lv);
			mainView.setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	public Data getDataFromDB(String oldtype, int page, int count)throws Exception {
		return null;
	}

	@Override
	public Data getDataFromNet(String url, String oldtype, int page,
			int count, boolean isfirst,String parttype) throws Exception {
		// The int page, count and isfirst are not forwarded; every call sends "0" for pagetime,
		// lastid and pageflag.
		return getDataFromNet(url, oldtype, "0", "0", "0",parttype);
	}
	
	/**
	 * The query ends with wbid=, so the type string appended later becomes the wbid value.
	 */
	public static final String base_url = "http://push.cms.example/wb/api_v2.php?action=weiboinfo&sname=qq&pid="+FinalVariable.pid+"&wbid=";
	public Data getDataFromNet(String url,String type, String page,String length, String isfirst,String parttype) throws Exception {
		// pageflag rides inside the page argument. Type "12", page "0", length "0" and isfirst "0"
		// produce base_url + "12&pagetime=0&pageflag=0&lastid=0".
		return weilist_FromNet(base_url,type,page+"&pageflag="+isfirst,length);
	}
	
	/**
	 * Always returns a new Data object whose list is whatever WeiboDao parses from the assembled
	 * URL.
	 */
	public static Data weilist_FromNet(String url,String type, String page,String length) throws Exception {
		String urls = url+type+"&pagetime="+page+"&lastid="+length;
		Data d = new Data();
		d.list = WeiboDao.getJsonString_weibo(urls);
		return d;
	}
	
	/**
	 * Holds one row's child views so that getListItemview calls findViewById only on inflation.
	 */
	static class Viewitem {
		TextView create_time;
		WeiboImageView text_img;
		TextView rcount;
		TextView ccount;
		TextView user_name;
		TextView zf_username;
		TextView text;
		TextView status;
		TextView source;
		LinearLayout retweeted;
		WeiboImageView img;
		ImageView nopic;
		ImageView user_img;
	}
}
