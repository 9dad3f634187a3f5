/*
 * Shows a list of article items as rows with title, description, optional icon and a title color
 * that marks read items, plus a full-width header built from one item. It also supplies the views
 * for a strip of secondary columns and recolors the selected one. When parttype starts with
 * "AbsFavoritesActivity", a long press asks to delete the row from both the adapter and the
 * favorites table. A tap shares the whole list with ArticleActivity and opens it at the tapped
 * index. For the "news" type, the network URL comes from a string resource.
 */
package com.ellavel.yl.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.ellavel.app.ShareApplication;
import com.ellavel.dao.DataSource;
import com.ellavel.entity.Data;
import com.ellavel.entity.Listitem;
import com.ellavel.entity.part;
import com.ellavel.fragment.ListFragment;
import com.ellavel.yl.R;
import com.ellavel.yl.ui.ArticleActivity;
import com.utils.Urls;
import com.utils.cache.DBHelper;
import com.utils.cache.PerfHelper;

public class YiLinListFragment extends ListFragment<Listitem> {
	private static final String KEY_CONTENT = "TestListFragment:parttype";
	
	Drawable defaultimage;
	ColorStateList csl_r;
	ColorStateList csl_n;
	View listhead;
	
	FrameLayout.LayoutParams headparam;
	
	public static ListFragment<Listitem> newInstance(String type) {
		YiLinListFragment tf = new YiLinListFragment();
		tf.init(type);
		return tf;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup containers,
			Bundle savedInstanceState) {
		// Restores parttype only if nothing set it before, keeping a value given through init.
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
		Resources resource = getResources();
		csl_r = resource.getColorStateList(R.color.list_item_title_r);
		csl_n = resource.getColorStateList(R.color.list_item_title_n);
		// In favorites mode a confirmed long press deletes the row; the secondary column strip is
		// turned off there.
		if(parttype.startsWith("AbsFavoritesActivity")){
			listview.setLongClickable(true);
			listview.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
				@Override
				public boolean onItemLongClick(AdapterView<?> parent, View view,final int pos,
						long id) {
					final Listitem li  = (Listitem) parent.getItemAtPosition(pos);
					new AlertDialog.Builder(getActivity()).setMessage("您确认要删除本条记录吗？").setPositiveButton("确定", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The adapter position counts header rows, so they are subtracted:
							// with one header, position 3 removes datas index 2, and the
							// "listitemfa" row with that nid is deleted too.
							list_adapter.datas.remove(pos - listview.getHeaderViewsCount());
							list_adapter.notifyDataSetChanged();
							DBHelper.getDBHelper().delete_fav("listitemfa", "nid=?", new String[]{li.nid});
						}
					}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {}
					}).show();
					return true;
				}
			});
			setSecond(false);
		}
		// The header keeps a 640:300 ratio of the stored phone width; 1080 px gives 1080*300/640 =
		// 506 px after integer division.
		int headheight = PerfHelper.getIntData(PerfHelper.phone_w) * 300 / 640;
		headparam = new FrameLayout.LayoutParams(PerfHelper.getIntData(PerfHelper.phone_w),
				headheight);
		setsecond_Canscroll(true);
		// Runs after this class's setup, so the parent sees the listeners and the secondary-column
		// flags already set.
		super.onfindView(view);
	}
	
	@Override
	public View addSecondViewMoveItem(int position) {
		ImageView iv = new ImageView(context);
		iv.setImageResource(R.drawable.secondary_column_indicator);
		return iv;
	}
	
	@Override
	public View addSecondViewItem(part p, int position) {
		TextView v = (TextView)LayoutInflater.from(getActivity()).inflate(R.layout.second_text, null);
		v.setText(p.part_name);
		return v;
	}
	@Override
	public void onSecondChange(View current, View oldview, View move) {
		if (current instanceof TextView) {
			if (oldview != null) {
				((TextView) oldview)
						.setTextColor(getResources()
								.getColor(R.color.secondary_column_default));
			}
			((TextView) current)
					.setTextColor(getResources().getColor(R.color.secondary_column_selector));
		}
	}
	
	@Override
	public View getListItemview(View itemView, Listitem item, int position) {
		if (itemView == null) {
			itemView = LayoutInflater.from(getActivity()).inflate(R.layout.listitem,null);
		}
		TextView title = (TextView) itemView.findViewById(R.id.item_title);
		TextView content = (TextView)itemView.findViewById(R.id.item_des);
		String des = item.des;
		// A literal "null" string from the data is shown as an empty description.
		if(des!=null&&"null".equals(des))
			des="";
		content.setText(des);
		content.setTextColor(getResources().getColor(R.color.listitem_title_read));
		title.setText(item.title);
		// 转义单引号，避免拼接进查询条件时出错
		long count = DataSource.count("readitem", "nid='"+String.valueOf(item.n_mark).replace("'", "''")+"'");
		if (count > 0) {
			//已读
			title.setTextColor(this.getResources().getColor(R.color.listitem_title_read));
		} else {
			title.setTextColor(this.getResources().getColor(R.color.listitem_title_un));
		}
		String icon = item.icon;
		ImageView iv = (ImageView)itemView.findViewById(R.id.newsHead);
		// The default image is set first, so a recycled row never shows the previous item's icon
		// while the new one loads.
		iv.setImageDrawable(defaultimage);
    	if (TextUtils.isEmpty(icon)) {
				iv.setVisibility(View.GONE);
		} else {
				iv.setVisibility(View.VISIBLE);
		}
    	// Visibility depends on the icon being non-empty, but loading needs more than 10
    	// characters after trimming, so a 5-character icon stays visible with the default image.
    	if(icon!=null&&icon.trim().length()>10){
			ShareApplication.mImageWorker.loadImage(Urls.main+icon, iv);
    	}
		return itemView;
	}
	
	@Override
	public View getListHeadview(Listitem item) {
		// One header view is inflated once and rebound on each call.
		if(listhead == null){
			listhead = LayoutInflater.from(getActivity()).inflate(R.layout.headlist, null);
		}
		ImageView list_head_image = (ImageView) listhead.findViewById(R.id.head_image);
		TextView list_head_view = (TextView)listhead.findViewById(R.id.head_text);
		list_head_view.setText(item.title);
		list_head_image.setTag(item.icon);
			list_head_image.setLayoutParams(headparam);
			ShareApplication.mImageWorker.loadImage(Urls.main+item.icon, list_head_image);
		return listhead;
	}
	@Override
	public void itemClick(Listitem item, int position) {
		// The whole adapter list is shared through ShareApplication.items, and the index sent
		// along is the position minus the header rows.
		ShareApplication.items = list_adapter.datas;
		Intent i = new Intent();
		if (item != null) {
			i.putExtra("current_index", position - listview.getHeaderViewsCount());
			i.setClass(context, ArticleActivity.class);
			i.putExtra("item", item);
			context.startActivity(i);
		}
	}
	@Override
	public Data getDataFromNet(String Url, String oldtype, int page,
			int count, boolean isfirst, String parttype) throws Exception {
		String mUrl = Url;
		// 首页使用资源中配置的地址
		if("news".equals(oldtype)){
			mUrl = getResources().getString(R.string.yilin_new);	
		}
		return super.getDataFromNet(mUrl, oldtype, page, count, isfirst,
				parttype);
	}
}
