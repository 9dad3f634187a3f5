/*
 * Feeds a ListView of posts from a Listitem list that it holds by reference, so its add, clear and
 * ad-placement methods change the caller's list. getView hands each item to getbdview, which
 * returns one shared head view, the stored ad view for placeholder items, or a post row whose
 * click opens CommentActivity with the item's nid. Ad placement works by inserting a flagged
 * placeholder item that getbdview maps to the ad view. Head images come from the SD card or from a
 * background download whose result returns through the handler. Bitmaps can be kept in an LRU hard
 * cache that spills into a static soft-reference cache.
 */
package com.ellavel.yl.adapter;

import android.app.Activity;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ellavel.ad.AdAdapter;
import com.ellavel.app.ShareApplication;
import com.ellavel.entity.DataTransport;
import com.ellavel.entity.Listitem;
import com.ellavel.yl.R;
import com.ellavel.yl.ui.CommentActivity;
import com.utils.FileUtils;
import com.utils.Urls;
import com.utils.Utils;
import com.utils.cache.ImageLoadUtils;

import java.io.IOException;
import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class OldPostAdapter extends BaseAdapter implements AdAdapter{
	public List<Listitem> datas;
	private Activity ac;
	private ListView lv;
	Drawable defaultimage;
	String type;
	ColorStateList csl_r, csl_n;
	boolean isFav = false;
	boolean hashead;
	/**
	 * Runs on the thread that built the adapter, since Handler() binds to that thread's Looper. It
	 * finds the ImageView whose tag equals the delivered URL, so a downloaded image lands only if
	 * that view is still in the list; otherwise the message is dropped.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			DataTransport dt = (DataTransport) msg.obj;
			View v = lv.findViewWithTag(dt.url);
			if (v != null) {
				((ImageView) v).setImageDrawable(dt.bit);
				v.setVisibility(View.VISIBLE);
			}
		}

	};

	View head = null;
	public OldPostAdapter(Activity ac, List datas, ListView lv, String type) {
		this.ac = ac;
		this.datas = datas;
		this.lv = lv;
		defaultimage = ac.getResources().getDrawable(
				R.drawable.list_item_default);
		this.type = type;
		Resources resource = ac.getBaseContext().getResources();
		csl_r = resource.getColorStateList(R.color.list_item_title_r);// 已读颜色
		csl_n = resource.getColorStateList(R.color.list_item_title_n);// 未读颜色

	}
	
	/**
	 * Sets none of defaultimage, type, csl_r or csl_n, so they stay null for adapters built this
	 * way; getyzview checks the colours for null before using them.
	 */
	public OldPostAdapter(Activity ac, List datas, ListView lv, boolean isFav) {
		this.ac = ac;
		this.datas = datas;
		this.lv = lv;
		this.isFav = isFav;
	}
	
	@Override
	public int getCount() {
		return datas.size();
	}

	@Override
	public Object getItem(int position) {
		return datas.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	public void initHead(final Listitem head, View listhead) {
		ImageView list_head_image = (ImageView) listhead
				.findViewById(R.id.head_image);
		TextView list_head_view = (TextView) listhead
				.findViewById(R.id.head_text);
		list_head_view.setText(head.title);
		// The tag is the icon URL, the key the handler uses to find this ImageView when a download
		// finishes.
		list_head_image.setTag(head.icon);
		final String imagename = FileUtils.converPathToName(head.icon);
		// With network and a non-empty cid the SD copy is read without an existence check; an
		// IOException falls through to the check below, which then reads again or starts a
		// download.
		if (Utils.isNetworkAvailable(ac)
				&& (head.cid != null && !"".equals(head.cid))) {
			try {
				list_head_image.setImageDrawable(FileUtils
						.getImageSd(imagename));
				list_head_image.setVisibility(View.VISIBLE);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if (FileUtils.isFileExist("image/" + imagename)) {
			try {
				list_head_image.setImageDrawable(FileUtils
						.getImageSd(imagename));
				list_head_image.setVisibility(View.VISIBLE);
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else {
			// Each call that finds no cached file starts its own thread, and the result comes back
			// through handler.
			new Thread(new Runnable() {
				@Override
				public void run() {
					ImageLoadUtils.downloadFile(head.icon, handler);
				}
			}).start();
		}
	}
	@Override
	public View getView(int position, View v, ViewGroup parent) {
		Listitem li = datas.get(position);
		return getbdview(v, li, position);
	}
	
	/**
	 * 获取列表项视图（头部、广告或普通条目）
	 * 
	 * @param v
	 * @param li
	 * @param position
	 * @return
	 */
	public View getbdview(View v, Listitem li, int position) {
		
		// The head layout is inflated once and then reused for every head item, with initHead
		// refilling it each time.
		if ("true".equals(li.ishead)){
			if(head == null) head = LayoutInflater.from(ac).inflate(R.layout.headlist, null);
			initHead(li, head);
			return head;

		} else if (adview != null && "true".equals(li.isad)) {
			return adview;
		} else if (v instanceof FrameLayout || (v == null)|| v instanceof WebView) {
			v = LayoutInflater.from(ac).inflate(R.layout.activity_oldpost_item,
					null);
		}

		TextView title = (TextView) v.findViewById(R.id.item_title);
		TextView content = (TextView) v.findViewById(R.id.item_des);
		TextView mOldTotal = (TextView) v.findViewById(R.id.old_total);
		// The position tag is read by the click listener at click time, so the opened item is
		// whatever datas holds at that index then.
		v.setTag(position);
		
		if (li.list_type != null) mOldTotal.setText(li.list_type);
		
		v.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(ac, CommentActivity.class);
				intent.putExtra("ID", datas.get((Integer)v.getTag()).nid);
				ac.startActivity(intent);
			}
		});

		String des = li.des;
		// A description equal to the text "null" is shown as empty.
		if (des != null && "null".equals(des)) {
			des = "";
		}
		if ("0".equals(li.list_type) || "1".equals(li.list_type)) {
		} else if ("2".equals(li.list_type)) {
			
		}
		content.setText(des);
		title.setText(li.title);
		
		String icon = li.icon;
		ImageView iv = (ImageView) v.findViewById(R.id.newsHead);
		// The default image is set first so a recycled row does not keep the previous item's
		// picture. Only icons longer than 10 characters after trimming are loaded, so "a.jpg"
		// keeps the default, and the URL joins Urls.main with the untrimmed icon.
		iv.setImageDrawable(defaultimage);
		if (icon != null && icon.trim().length() > 10) {
			ShareApplication
				.mImageWorker.loadImage(Urls.main+li.icon, iv);
		}
		return v;
	}

	/**
	 * 获取带已读状态的列表项视图
	 * 
	 * @param v
	 * @param li
	 * @return
	 */
	public View getyzview(View v, Listitem li) {
		if (adview != null && "true".equals(li.isad))
			return adview;
		else if (v instanceof FrameLayout || (v == null)
				|| v instanceof WebView) {
			v = LayoutInflater.from(ac).inflate(R.layout.listitem_yz, null);
		}

		TextView title = (TextView) v.findViewById(R.id.item_title);
		TextView content = (TextView) v.findViewById(R.id.item_des);

		ImageView point = null;

		String des = li.des;
		if (des != null && "null".equals(des)) {
			des = "";
		}

		content.setText(des);

		point = (ImageView) v.findViewById(R.id.item_point);
		title.setText(li.title);
		ImageView item_cur = (ImageView) v.findViewById(R.id.item_cur);
		// Any isread above zero counts as read: read colour, list_point_h and location_write;
		// otherwise the unread set is used.
		if (li.isread > 0) {
			if (csl_r != null) {
				title.setTextColor(csl_r);
			}
			point.setImageResource(R.drawable.list_point_h);
			item_cur.setImageResource(R.drawable.location_write);
		} else {
			if (csl_n != null) {
				title.setTextColor(csl_n);
			}
			point.setImageResource(R.drawable.list_point_n);
			item_cur.setImageResource(R.drawable.location_red);
		}
		return v;
	}

	/**
	 * A view passed here replaces the head that getbdview would inflate, and initHead will look up
	 * head_image and head_text inside it.
	 */
	public void setHead(View v, boolean hashead) {
		head = v;
		this.hashead = hashead;
	}
	
	boolean hasAdview;
	View adview;
	@Override
	public void setHasAd(boolean flag) {
		hasAdview = flag;
	}
	
	@Override
	public void setAdview(View v) {
		// Example: [head, a, b] becomes [head, ad, a, b] and [a, b] becomes [ad, a, b]. A list
		// holding only a head gets no placeholder, yet adview is still stored. Each call inserts
		// another placeholder.
		if (datas == null || datas.size() == 0) {
			return;
		}
		if ("true".equals((datas.get(0).ishead))) {
			if (datas != null && datas.size() > 1 && datas.get(1) != null) {
				Listitem li = new Listitem();
				li.isad = "true";
				datas.add(1, li);
			}
		} else {
			if (datas != null && datas.get(0) != null) {
				Listitem li = new Listitem();
				li.isad = "true";
				datas.add(0, li);
			}
		}
		adview = v;
		notifyDataSetChanged();
	}
	
	@Override
	public void remove() {
		// Removes the first element equal to a new placeholder through List.remove(Object), so the
		// match depends on Listitem's equals. With adview cleared, any flagged items left render
		// as ordinary rows.
		Listitem li = new Listitem();
		li.isad = "true";
		datas.remove(li);
		adview = null;
		notifyDataSetChanged();
	}

	/**
	 * The hard cache holds at most 30 bitmaps; half of this is the starting capacity of both maps.
	 */
	static int HARD_CACHE_CAPACITY = 30;
	/**
	 * Appends to the shared list and refreshes; with a null list only the refresh happens.
	 */
	public void addDatas(List list) {
		if (datas != null) {
			datas.addAll(list);
		}
		this.notifyDataSetChanged();  
	}


	public void deletedatas() {
		if (datas != null) {
			datas.clear();
		}
		this.notifyDataSetChanged();  
	}


	// 硬引用缓存区
	private final HashMap<String, Bitmap> mHardBitmapCache = new LinkedHashMap<String, Bitmap>(
			HARD_CACHE_CAPACITY / 2, 0.75f, true) {

		// With access order on, the eldest entry is the least recently used. After a put that
		// makes the size 31, that entry moves into the soft cache, which is static and so shared
		// by all adapters, and is dropped here.
		@Override
		protected boolean removeEldestEntry(
				Map.Entry<String, Bitmap> eldest) {
			if (size() > HARD_CACHE_CAPACITY) {
				// 硬引用缓存区满，将一个最不经常使用的oldvalue删除硬引用，并保存软引用
				mSoftBitmapCache.put(eldest.getKey(),
						new SoftReference<Bitmap>(eldest.getValue()));
				return true;
			}
			return false;
		}
	};

	// 软引用缓存区
	private static final ConcurrentHashMap<String, SoftReference<Bitmap>> mSoftBitmapCache = new ConcurrentHashMap<String, SoftReference<Bitmap>>(
			HARD_CACHE_CAPACITY / 2);

	// 从缓存中获取图片
	private Bitmap getBitmapFromCache(String url) {
		// 先从硬引用缓存区中获取
		synchronized (mHardBitmapCache) {
			// The hard cache is read under its own lock because LinkedHashMap in access order is
			// not thread-safe and even get reorders it.
			final Bitmap bitmap = mHardBitmapCache.get(url);
			if (bitmap != null) {
				// 如果找到的话，重新放入linkedhashmap，使其在LRU算法中最后被删除
				mHardBitmapCache.remove(url);
				// Removing and re-putting moves the entry to the most-recently-used end.
				mHardBitmapCache.put(url, bitmap);
				return bitmap;
			}
		}

		// 如果硬引用缓存区中没有，则从软引用缓存区中获取
		SoftReference<Bitmap> bitmapReference = mSoftBitmapCache.get(url);
		// Soft references whose bitmap has been reclaimed are removed on lookup, and a miss in
		// both caches returns null.
		if (bitmapReference != null) {
			final Bitmap bitmap = bitmapReference.get();
			if (bitmap != null) {
				return bitmap;
			} else {
				// 如果软引用已被回收，从缓存中删除这个key
				mSoftBitmapCache.remove(url);
			}
		}
		return null;
	}

	class hold {
		TextView title;
		TextView content;
		ImageView iv, item_cur;
	
	}
}
