/*
 * Main tabbed screen with four parts, each shown by a fragment in R.id.content. onClick updates
 * the highlighted button, then either swaps fragments at once through changePart or starts a slide
 * animation; fragments are tagged with their button id, so a revisit reattaches the existing
 * instance. Part 4 needs a bound QQ microblog account: the dialog sets mark, and onResume opens
 * part 4 once the binding exists. A background thread also fetches the welcome picture and caption
 * that InitActivity shows on the next launch.
 */
package com.ellavel.yl.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.ImageView;

import com.ellavel.dao.ClientInfo;
import com.ellavel.entity.Listitem;
import com.ellavel.fragment.ListFragment;
import com.ellavel.ui.AbsMainActivity;
import com.ellavel.weibo.WeiboBangdingActivity;
import com.ellavel.yl.R;
import com.ellavel.yl.fragment.PartFragment;
import com.ellavel.yl.fragment.TestWeiboListFragment;
import com.ellavel.yl.fragment.TopPostFragment;
import com.ellavel.yl.fragment.YiLinListFragment;
import com.utils.FileUtils;
import com.utils.FinalVariable;
import com.utils.cache.ImageLoadUtils;
import com.utils.cache.PerfHelper;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class MainActivity extends AbsMainActivity implements View.OnClickListener {

	/**
	 * The highlighted tab button; null until onClick first picks a tab.
	 */
	ImageView m_Oldclick;
	ListFragment m_list_frag_1;
	Fragment m_list_frag_2;
	TopPostFragment m_list_frag_3;
	ListFragment m_list_frag_4;// 微博
	ListFragment m_list_frag_5;
	ImageView reflush_btn;
	public static final String PART_KEY = "part_key";
	/**
	 * Id of the open tab, saved under PART_KEY so a recreated activity returns to it.
	 */
	int currentpart = R.id.main_part1;

	private Handler initHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
		}
	};
	boolean flag;
	/**
	 * 1 only between tapping the bind option in the part 4 dialog and the next onResume, which
	 * resets it to -1.
	 */
	int mark = -1;
	Fragment findresult = null;

	Listitem mWelcomeItem;
	/**
	 * Base binding address; the dialog appends the user id and sname=qq before passing it to the
	 * binding screen.
	 */
	static String pushbind = "http://push.cms.newsapp.example/wb/bind_v2.php?pid=" + FinalVariable.pid + "&cid=3";
	public void setting(View v) {
		switch (v.getId()) {
		case R.id.setting_btn:
			Intent intent = new Intent();
			intent.setClass(this, SettingActivity.class);
			startActivity(intent);
			break;
		// The refresh button is visible only on part 3, and the null check covers a tap before
		// that part's fragment exists.
		case R.id.reflush_btn:
			if (m_list_frag_3 != null) {
				m_list_frag_3.reflush();
			}
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// On recreation, the saved tab is reopened and its button is drawn as selected. Otherwise
		// the tab comes from the "type" extra sent by HomeActivity and defaults to part 1.
		if (savedInstanceState != null && savedInstanceState.containsKey(PART_KEY)) {
			super.onCreate(savedInstanceState);
			currentpart = savedInstanceState.getInt(PART_KEY);
			onClick(findViewById(currentpart));
			initWelcome();
			m_Oldclick = (ImageView) findViewById(currentpart);
			m_Oldclick.setBackgroundResource(R.drawable.yl_menu_item_s);
		} else {
			super.onCreate(savedInstanceState);
			onClick(findViewById(getIntent().getIntExtra("type", currentpart)));
			initWelcome();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putInt(PART_KEY, currentpart);
		super.onSaveInstanceState(outState);
	}

	private void initWelcome() {
		new Thread(new Runnable() {
			// The network call runs off the main thread, and any failure is only printed, so the
			// stored welcome values stay as they were.
			public void run() {
				try {
					mWelcomeItem = getinitString("http://yl.cms.newsapp.example/api_v2.php?");
					if (mWelcomeItem != null) {
						ImageLoadUtils.downloadFile(mWelcomeItem.icon, initHandler);
						PerfHelper.setInfo("welcome_desc", mWelcomeItem.title);
						// InitActivity looks for this welcome_bg value under image/ and loads it
						// as the splash background.
						PerfHelper.setInfo("welcome_bg", FileUtils.converPathToName(mWelcomeItem.icon));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();

	}

	@Override
	public void beginCreate() {
		sethasHome(false);
		reflush_btn = (ImageView) findViewById(R.id.reflush_btn);
		findViewById(R.id.main_part1).setOnClickListener(this);
		findViewById(R.id.main_part2).setOnClickListener(this);
		findViewById(R.id.main_part3).setOnClickListener(this);
		findViewById(R.id.main_part4).setOnClickListener(this);
		// The binding state is recorded as wbbd so onResume can tell whether it changed while the
		// user was away.
		flag = db.select_wb_bindmark("qq");
		PerfHelper.setInfo("wbbd", flag);
		super.beginCreate();
	}

	@Override
	public ImageView[] initMoveView(int sum) {
		// Fills five slots, indexes 0 to 4, so sum must be at least 5; onClick uses only the first
		// four.
		ImageView[] m_MoveView = new ImageView[sum];
		m_MoveView[0] = (ImageView) findViewById(R.id.main_part1_move);
		m_MoveView[1] = (ImageView) findViewById(R.id.main_part2_move);
		m_MoveView[2] = (ImageView) findViewById(R.id.main_part3_move);
		m_MoveView[3] = (ImageView) findViewById(R.id.main_part4_move);
		m_MoveView[4] = (ImageView) findViewById(R.id.main_part5_move);
		return m_MoveView;
	}

	@Override
	public void onClick(View current_view) {
		if (current_view.getId() == R.id.main_part4) {
			// Without a QQ binding, the tap only offers the binding screen and returns, so the
			// highlight and the open tab stay unchanged.
			if (!db.select_wb_bindmark("qq")) {
				new AlertDialog.Builder(MainActivity.this).setTitle("此栏目需要绑定腾讯微博才能阅览").setItems(new String[] { "绑定腾讯微博" }, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						mark = 1;
						Intent i = new Intent();
						i.setClass(MainActivity.this, WeiboBangdingActivity.class);
						i.putExtra("m_mainurl", pushbind + "&uid=" + PerfHelper.getStringData("set_user") + "&sname=qq");
						i.putExtra("sname", "qq");
						MainActivity.this.startActivity(i);
					}
				}).setNegativeButton("取消", null).show();
				return;
			}
		}
		if (null != m_Oldclick) {
			// Tapping the tab already open does nothing, so its fragment is not rebuilt.
			if (m_Oldclick.getId() == current_view.getId()) {
				return;
			} else if (m_Oldclick.getId() == R.id.main_part1) {
				m_Oldclick.setBackgroundResource(R.drawable.yl_menu_item);
			} else if (m_Oldclick.getId() == R.id.main_part2) {
				m_Oldclick.setBackgroundResource(R.drawable.yl_menu_item);
			} else if (m_Oldclick.getId() == R.id.main_part3) {
				m_Oldclick.setBackgroundResource(R.drawable.yl_menu_item);
			} else if (m_Oldclick.getId() == R.id.main_part4) {
				m_Oldclick.setBackgroundResource(R.drawable.yl_menu_item);
			}
		}
		m_Oldclick = (ImageView) current_view;
		currentpart = current_view.getId();
		if (current_view.getId() == R.id.main_part3) {
			reflush_btn.setVisibility(View.VISIBLE);
		} else {
			reflush_btn.setVisibility(View.GONE);
		}
		// Without animation, the fragment swaps at once. With it, the slide uses the indicator
		// whose index matches the tab: 0 for part 1, up to 3 for part 4.
		if (!hasAnimation) {
			changePart(current_view, getSupportFragmentManager());
		} else {
			if (current_view.getId() == R.id.main_part1) {
				startSlip(current_view, m_MoveView[0]);
			} else if (current_view.getId() == R.id.main_part2) {
				startSlip(current_view, m_MoveView[1]);
			} else if (current_view.getId() == R.id.main_part3) {
				startSlip(current_view, m_MoveView[2]);
			} else if (current_view.getId() == R.id.main_part4) {
				startSlip(current_view, m_MoveView[3]);
			}
		}

	}

	@Override
	public void changePart(View current_view, FragmentManager fragmentManager) {
		fragmentManager.beginTransaction();
		FragmentTransaction fragmentTransaction;
		// Every branch follows the same steps in one committed transaction: highlight the button,
		// detach the fragment on screen, then reattach the fragment found under this tab's tag or
		// add a new one with that tag.
		if (current_view.getId() == R.id.main_part1) {
			m_Oldclick.setBackgroundResource(R.drawable.yl_menu_item_s);
			fragmentTransaction = fragmentManager.beginTransaction();
			// The tag is the button id as a string, so a tab always finds its own fragment again.
			// Detach keeps the fragment in the manager, which is why this lookup succeeds on later
			// visits and after recreation.
			findresult = fragmentManager.findFragmentByTag(R.id.main_part1 + "");
			if (frag != null) {
				fragmentTransaction.detach(frag);
			}
			if (null != findresult) {
				// The cast relies on this tag only ever being given to a YiLinListFragment.
				m_list_frag_1 = (YiLinListFragment) findresult;
				frag = m_list_frag_1;
				fragmentTransaction.attach(frag);
				fragmentTransaction.commit();
			} else {
				if (m_list_frag_1 == null) {
					m_list_frag_1 = YiLinListFragment.newInstance("yl");
				}
				frag = m_list_frag_1;
				fragmentTransaction.add(R.id.content, frag, R.id.main_part1 + "");
				fragmentTransaction.commit();
			}
		} else if (current_view.getId() == R.id.main_part2) {
			m_Oldclick.setBackgroundResource(R.drawable.yl_menu_item_s);
			fragmentTransaction = fragmentManager.beginTransaction();
			findresult = fragmentManager.findFragmentByTag(R.id.main_part2 + "");
			if (frag != null) {
				fragmentTransaction.detach(frag);
			}
			if (null != findresult) {
				m_list_frag_2 = (PartFragment) findresult;
				frag = m_list_frag_2;
				fragmentTransaction.attach(frag);
				fragmentTransaction.commit();
			} else {
				if (m_list_frag_2 == null) {
					m_list_frag_2 = PartFragment.newInstance("scope");
				}
				frag = m_list_frag_2;
				fragmentTransaction.add(R.id.content, frag, R.id.main_part2 + "");
				fragmentTransaction.commit();
			}
		} else if (current_view.getId() == R.id.main_part3) {
			m_Oldclick.setBackgroundResource(R.drawable.yl_menu_item_s);
			fragmentTransaction = fragmentManager.beginTransaction();
			findresult = fragmentManager.findFragmentByTag(R.id.main_part3 + "");
			if (frag != null) {
				fragmentTransaction.detach(frag);
			}
			if (null != findresult) {
				m_list_frag_3 = (TopPostFragment) findresult;
				frag = m_list_frag_3;
				fragmentTransaction.attach(frag);
				fragmentTransaction.commit();
			} else {
				if (m_list_frag_3 == null) {
					m_list_frag_3 = new TopPostFragment("talk_home");
				}
				frag = m_list_frag_3;
				fragmentTransaction.add(R.id.content, frag, R.id.main_part3 + "");
				fragmentTransaction.commit();
			}
		} else if (current_view.getId() == R.id.main_part4) {
			m_Oldclick.setBackgroundResource(R.drawable.yl_menu_item_s);
			fragmentTransaction = fragmentManager.beginTransaction();
			findresult = fragmentManager.findFragmentByTag(R.id.main_part4 + "");
			if (frag != null) {
				fragmentTransaction.detach(frag);
			}
			if (null != findresult) {
				m_list_frag_4 = (TestWeiboListFragment) findresult;
				frag = m_list_frag_4;
				fragmentTransaction.attach(frag);
				fragmentTransaction.commit();
			} else {
				if (m_list_frag_4 == null) {
					m_list_frag_4 = TestWeiboListFragment.newInstance("yilinmag");
				}
				frag = m_list_frag_4;
				fragmentTransaction.add(R.id.content, frag, R.id.main_part4 + "");
				fragmentTransaction.commit();
			}
		}
	}

	@Override
	public void dothings(View current_view) {
	}
	public static Listitem getinitString(String url) throws Exception {
		List<NameValuePair> param = new ArrayList<NameValuePair>();
		param.add(new BasicNameValuePair("action", "welcome"));
		// The request carries action=welcome; a response that is not JSON throws out of this
		// method to initWelcome's catch.
		String response = ClientInfo.getinfo(url, param);
		Listitem head = null;
		JSONObject json = new JSONObject(response);
		// Once the JSON has parsed, a missing title or icon is only printed, and the item is still
		// returned.
		try {
			head = new Listitem();
			head.title = json.getString("title");
			head.icon = json.getString("icon");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return head;
	}
	@Override
	protected void onResume() {
		// Part 4 opens automatically only if three things hold: the binding changed since
		// beginCreate recorded it, the account is now bound, and the user reached the binding
		// screen from the part 4 dialog.
		if(PerfHelper.getBooleanData("wbbd") != db.select_wb_bindmark("qq")){
			if(db.select_wb_bindmark("qq") && mark == 1){//成功和点击了绑定按钮
				onClick(findViewById(R.id.main_part4));
			}
		}
		// Reset so a later resume does not treat an old dialog tap as a fresh binding attempt.
		mark = -1;
		super.onResume();
	}
}
