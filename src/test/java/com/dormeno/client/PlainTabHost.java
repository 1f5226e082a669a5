/*
 * Empty shadows with no shadowed methods, so every TabHost and TabSpec call runs the framework
 * code.
 */
package com.dormeno.client;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Robolectric's own TabHost shadow keeps tab indicators out of the TabWidget, so the tab screens
 * would divide by a tab count of 0. These empty shadows let the real TabHost code run.
 */
@Implements(TabHost.class)
public class PlainTabHost extends ShadowViewGroup {

	@Implements(TabHost.TabSpec.class)
	public static class PlainTabSpec {
	}
}
