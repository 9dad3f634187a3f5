/*
 * Shows a swipeable gallery of Listitem pictures and acts on whichever one is current. onCreate
 * picks the list, gives the pager an adapter that inflates one page per position and loads its
 * image from Urls.main plus the item's icon, and keeps currents in step with the pager. show() and
 * but_click always work on that index. Subclasses hook in before setup through onBeginCreate and
 * after it through update.
 */
package com.ellavel.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.ellavel.app.ShareApplication;
import com.ellavel.entity.Listitem;
import com.ellavel.weibo.WeibofenxiangActivity;
import com.ellavel.yl.R;
import com.utils.FileUtils;
import com.utils.Urls;
import com.utils.Utils;

import java.util.List;

/**
 * Pages through pictures (layout draw_detail_pager, one draw_detail_fragment per page): the extra
 * "current_items" or else ShareApplication.draw_items, starting at "current_index". The toolbar's
 * android:onClick="but_click" moves, saves, collects and shares the current picture.
 */
public abstract class AbsImageDetailActivity extends FragmentActivity {
	public ViewPager mPager;
	public List pics;
	public int currents;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		onBeginCreate();
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.draw_detail_pager);
		// The intent's list wins, and the app-wide list is used only when no extra was passed;
		// either way pics refers to that list object itself.
		pics = (List) getIntent().getSerializableExtra("current_items");
		if (pics == null) {
			pics = ShareApplication.draw_items;
		}
		// show() below reads pics.get(currents) directly, so this index must lie in 0..size-1 or
		// the first show() throws.
		currents = getIntent().getIntExtra("current_index", 0);
		mPager = (ViewPager) findViewById(R.id.pager);
		mPager.setAdapter(new PagerAdapter() {
			public int getCount() {
				return pics.size();
			}

			public boolean isViewFromObject(View view, Object o) {
				return view == o;
			}

			// Each page view is inflated and added by the adapter itself, and it is also the key
			// object returned, which is why isViewFromObject compares by identity.
			public Object instantiateItem(ViewGroup container, int position) {
				View page = LayoutInflater.from(container.getContext()).inflate(
						R.layout.draw_detail_fragment, container, false);
				ShareApplication.mImageWorker.loadImage(Urls.main + pic(position).icon,
						(ImageView) page.findViewById(R.id.imageView));
				container.addView(page);
				return page;
			}

			public void destroyItem(ViewGroup container, int position, Object o) {
				container.removeView((View) o);
			}
		});
		// Swipes and setCurrentItem calls both land here, so the title, counter and toolbar
		// actions always follow the visible page.
		mPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			public void onPageSelected(int position) {
				currents = position;
				show();
			}
		});
		mPager.setCurrentItem(currents);
		// Called directly so the title and counter are filled for the start page without relying
		// on the listener.
		show();
		update();
	}

	public void onBeginCreate() {
	}

	public void update() {
	}

	Listitem pic(int i) {
		return (Listitem) pics.get(i);
	}

	void show() {
		((TextView) findViewById(R.id.title_name)).setText(pic(currents).title);
		((TextView) findViewById(R.id.item_index)).setText((currents + 1) + "/" + pics.size());
	}

	public void but_click(View v) {
		Listitem p = pic(currents);
		switch (v.getId()) {
		case R.id.back_btn:
			finish();
			break;
		case R.id.draw_previous:
		case R.id.draw_next:
			// With currents 0, previous gives -1 and only toasts; on the last of 5 pages, next
			// gives 5 and toasts too.
			int i = currents + (v.getId() == R.id.draw_next ? 1 : -1);
			if (i < 0 || i >= pics.size()) {
				Utils.showToast(R.string.no_more_picture);
			} else {
				mPager.setCurrentItem(i);
			}
			break;
		case R.id.draw_download:
			// The bitmap is looked up under the same key the pager loaded it with, so saving works
			// only while it is still in the memory cache; if it is not there, a toast is shown
			// instead.
			Bitmap b = ShareApplication.mImageWorker.mImageCache.getBitmapFromMemCache(Urls.main
					+ p.icon);
			if (b == null) {
				Utils.showToast(R.string.draw_load_toast);
			} else {
				FileUtils.writeToFile(b, p.icon);
			}
			break;
		case R.id.draw_fav:
			AbsArticleActivity.collect(p, "listitempicfa");
			break;
		case R.id.draw_forward:
			Intent in = new Intent(this, WeibofenxiangActivity.class);
			in.putExtra("sname", " ");
			in.putExtra("title", p.title);
			in.putExtra("content", p.des);
			// The icon is passed as stored, without the Urls.main prefix the pager adds, and sname
			// is a single space.
			in.putExtra("shareURL", p.icon);
			startActivity(in);
			break;
		}
	}
}
