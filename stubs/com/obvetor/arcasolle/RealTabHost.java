package com.obvetor.arcasolle;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Host set-up for Robolectric, not app code. Robolectric's own TabHost shadow keeps tabs in a list
 * of its own and never fills the TabWidget, which the tab screen colours. These shadows implement
 * nothing, so TabHost and its TabSpec run Android's own code. Named in robolectric.properties.
 */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {

	@Implements(TabHost.TabSpec.class)
	public static class Spec {
	}
}
