/*
 * Full-screen activity without a title bar. It hosts one OldPostFragment in R.id.content and
 * closes when the return image is tapped; onCreate fetches the support fragment manager before
 * initLayout, which needs it to add the fragment.
 */
package com.ellavel.yl.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import com.ellavel.yl.R;
import com.ellavel.yl.fragment.OldPostFragment;

public class OldPostActivity extends FragmentActivity{
	//传值action
	private String action = "newtoq";
	
	private FragmentManager mFManager = null;
	private FragmentTransaction mFTransaction = null;
	private Fragment mFragment;
	private OldPostFragment mOldPostFragment;
	
	private ImageView mReturn;
	
	private static final String TAG = "OldPostActivity";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_oldpost);
		
		mFManager = getSupportFragmentManager();
		initLayout();
		
	}
	
	public void initLayout(){
		mReturn = (ImageView) findViewById(R.id.old_return);
		mReturn.setOnClickListener(mListener);
		
		mFTransaction = mFManager.beginTransaction();
		// mFragment is null on a new instance, so the remove only takes effect when initLayout
		// runs a second time. A recreated activity keeps the fragment restored from its state.
		if(mFragment != null){
			mFTransaction.remove(mFragment);
		}else if(mFManager.findFragmentById(R.id.content) != null){
			return;
		}
		// The fragment is built once per activity instance and reused if initLayout runs again.
		if(mOldPostFragment == null){
			mOldPostFragment = new OldPostFragment(action);
		}
		mFragment = mOldPostFragment;
		mFTransaction.add(R.id.content, mFragment);
		mFTransaction.commit();
		
	}
	
	/**
	 * Tapping the return image finishes the activity, going back to the previous screen.
	 */
	private View.OnClickListener mListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			finish();
		}
	};
	
}
