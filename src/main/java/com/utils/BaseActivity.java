/*
 * Names the setup and reload steps that screens implement; each implementer decides the order of
 * the calls.
 */
package com.utils;

/**
 * The steps of a screen: find its views, show its data, join its listeners, load and reload.
 */
public interface BaseActivity {
	void findView();

	void update();

	void addListener();

	void initData(String type);

	void reflash();
}
