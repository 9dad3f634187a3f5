/*
 * Lists the share services sina, qq and renren, each with its logo, name and a bound or unbound
 * label read from the accounts table. Tapping an unbound one opens WeiboBangdingActivity on a bind
 * URL; tapping a bound one asks for confirmation and deletes its accounts rows. onResume redraws
 * the list so a binding made on that screen shows on return.
 */
package com.ellavel.weibo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ellavel.yl.R;
import com.utils.FinalVariable;
import com.utils.cache.DBHelper;
import com.utils.cache.PerfHelper;

/**
 * The share accounts with their bound state: tap an unbound one to bind it, a bound one to
 * unbind it (layout st_weiboguanli).
 */
public class WeiboGuanliActivity extends Activity implements AdapterView.OnItemClickListener {
	/**
	 * These three arrays are parallel: the same index is one service, so adding a service means
	 * adding an entry to all three.
	 */
	static final String[] snames = { "sina", "qq", "renren" };
	static final int[] names = { R.string.weibo_sina, R.string.weibo_qq, R.string.weibo_renren };
	static final int[] logos = { R.drawable.sina_logo, R.drawable.qq_logo, R.drawable.renren_logo };
	BaseAdapter adapter = new BaseAdapter() {
		public int getCount() {
			return snames.length;
		}

		public Object getItem(int position) {
			return snames[position];
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View v, ViewGroup parent) {
			if (v == null) {
				v = getLayoutInflater().inflate(R.layout.st_weiboguanli_list, null);
			}
			((ImageView) v.findViewById(R.id.st_weibo_image)).setImageResource(logos[position]);
			((TextView) v.findViewById(R.id.st_weibo_title)).setText(names[position]);
			((TextView) v.findViewById(R.id.st_weibo_xuanze)).setText(
					DBHelper.getDBHelper().select_wb_bindmark(snames[position]) ? "已绑定" : "未绑定");
			return v;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.st_weiboguanli);
		findViewById(R.id.wb_guanli_back).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		ListView lv = (ListView) findViewById(R.id.weiboguanli_list);
		lv.setAdapter(adapter);
		lv.setOnItemClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Redraws after returning from the bind screen, which writes the accounts row while this
		// screen is paused.
		adapter.notifyDataSetChanged();
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		final String sname = snames[position];
		if (DBHelper.getDBHelper().select_wb_bindmark(sname)) {
			new AlertDialog.Builder(this).setMessage(R.string.shi_fou_qux_iao)
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// Removes every accounts row for this sname, then redraws so the label
							// changes to unbound.
							DBHelper.getDBHelper().getWritableDatabase().delete("accounts",
									"sname=?", new String[] { sname });
							adapter.notifyDataSetChanged();
						}
					}).setNegativeButton("取消", null).show();
		} else {
			Intent i = new Intent(this, WeiboBangdingActivity.class);
			// The bind URL carries FinalVariable.pid, cid=3, the stored per-install user id from
			// BaseInitActivity and the service name.
			i.putExtra("m_mainurl", "http://push.cms.example/wb/bind_v2.php?pid=" + FinalVariable.pid
					+ "&cid=3&uid=" + PerfHelper.getStringData("set_user") + "&sname=" + sname);
			i.putExtra("sname", sname);
			startActivity(i);
		}
	}
}
