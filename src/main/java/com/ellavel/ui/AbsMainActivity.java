/*
 * Base for the main screen: onCreate sets the main layout and the shared DBHelper, then runs the
 * beginCreate hook. startSlip moves the visible tab indicator with a short slide and hands the
 * chosen tile to the subclass's changePart, which swaps the fragments. oldMove is the only state
 * carried between selections.
 */
package com.ellavel.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.Window;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;

import com.ellavel.yl.R;
import com.utils.cache.DBHelper;

/**
 * Main screen base: layout main (tiles, indicators, container content). The subclass swaps the
 * fragments in changePart.
 */
public abstract class AbsMainActivity extends FragmentActivity {
	public DBHelper db;
	public ImageView[] m_MoveView;
	public boolean hasAnimation = true;
	public Fragment frag;
	View oldMove;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main);
		db = DBHelper.getDBHelper();
		beginCreate();
	}

	/** Hook run once the content view and db are set; subclasses call super last. */
	public void beginCreate() {
		// Gives five empty slots; subclasses can resize them through initMoveView, and the entries
		// stay null until a subclass fills them.
		m_MoveView = initMoveView(5);
	}

	public ImageView[] initMoveView(int sum) {
		return new ImageView[sum];
	}

	public void sethasHome(boolean hasHome) {
	}

	/** Slides the indicator from the old tile's slot to move, then swaps the part. */
	public void startSlip(View current, View move) {
		// No slide on the first selection or when the same indicator is chosen again. Otherwise,
		// with the old indicator at left 300 and the new one at 100, the new one starts 200 px to
		// the right and slides to its place in 200 ms.
		if (oldMove != null && oldMove != move) {
			oldMove.setVisibility(View.INVISIBLE);
			TranslateAnimation a = new TranslateAnimation(oldMove.getLeft() - move.getLeft(), 0, 0, 0);
			a.setDuration(200);
			move.startAnimation(a);
		}
		move.setVisibility(View.VISIBLE);
		// Remembered so the next call can hide this indicator and measure the slide from it.
		oldMove = move;
		changePart(current, getSupportFragmentManager());
	}

	public abstract void changePart(View current, FragmentManager fragmentManager);

	/** XML click hook; the main screen does nothing with it. */
	public void dothings(View v) {
	}
}
