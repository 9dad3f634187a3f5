/*
 * Builds a row of tabs with a matching row of indicators over a fragment area, all supplied by the
 * subclass. The constructor asks getParts() for the parts, makes one tab and one indicator per
 * part at an equal share of the screen width, and selects the first tab through changePart.
 * changeFragment shows only the chosen tab's indicator and replaces the fragment for that tab's
 * part.
 */
package com.ellavel.view;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.ellavel.entity.part;
import com.ellavel.yl.R;

import java.util.List;

/**
 * A row of tabs (layout secondscroll) over a fragment container. The ctor builds one tab and one
 * indicator per part and selects the first tab; changeFragment shows the tab's fragment.
 */
public abstract class SecondScrollView extends RelativeLayout {
	public View second_content;
	/** The previously selected tab; null before the first selection. */
	public View old_item;
	List<part> parts;
	LinearLayout items, moves;

	public SecondScrollView(Context context) {
		super(context);
		LayoutInflater.from(context).inflate(R.layout.secondscroll, this);
		second_content = findViewById(R.id.second_content);
		items = (LinearLayout) findViewById(R.id.second_items);
		moves = (LinearLayout) findViewById(R.id.move_items);
		// These abstract calls run inside the constructor, before a subclass's own fields have
		// been initialized.
		parts = getParts();
		// Tabs share the screen width; each indicator is as wide as its tab.
		int w = getResources().getDisplayMetrics().widthPixels / parts.size();
		for (int i = 0; i < parts.size(); i++) {
			View tab = getItem(i, parts.get(i));
			tab.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					changePart(v);
				}
			});
			// Tabs get their params from the overridable getInit_Secondlayoutparam, while
			// indicators always get plain width-by-wrap params.
			items.addView(tab, getInit_Secondlayoutparam(w, LayoutParams.WRAP_CONTENT));
			View move = getItem_move(i, parts.get(i));
			move.setVisibility(INVISIBLE);
			moves.addView(move, new LinearLayout.LayoutParams(w, LayoutParams.WRAP_CONTENT));
		}
		// Selection goes through the subclass's changePart, so the start tab is handled the same
		// way as a tap.
		changePart(items.getChildAt(0));
	}

	public void setHeaderView(int layout) {
		LayoutInflater.from(getContext()).inflate(layout, this);
	}

	public LinearLayout.LayoutParams getInit_Secondlayoutparam(int width, int height) {
		return new LinearLayout.LayoutParams(width, height);
	}

	/** Marks the tab's indicator and shows the tab's fragment in the container. */
	public void changeFragment(View tab) {
		// The view must be a child of items; otherwise the index is -1 and parts.get(-1) throws.
		int index = items.indexOfChild(tab);
		for (int i = 0; i < moves.getChildCount(); i++) {
			moves.getChildAt(i).setVisibility(i == index ? VISIBLE : INVISIBLE);
		}
		((FragmentActivity) getContext()).getSupportFragmentManager().beginTransaction()
				.replace(R.id.secondscroll, initFragment(index, parts.get(index).part_sa))
				.commit();
	}

	public abstract List<part> getParts();

	public abstract View getItem(int position, part p);

	public abstract View getItem_move(int position, part p);

	public abstract void changePart(View tab);

	public abstract Fragment initFragment(int position, String part_sa);
}
