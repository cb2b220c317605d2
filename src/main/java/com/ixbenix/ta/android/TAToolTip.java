/*
 * Wraps one tooltip from the supertooltips library. The constructor shows it at once, and
 * removeToolTip takes it away.
 */
package com.ixbenix.ta.android;

import android.view.View;

import com.nhaarman.supertooltips.ToolTip;
import com.nhaarman.supertooltips.ToolTipRelativeLayout;
import com.nhaarman.supertooltips.ToolTipView;

/**
 * A hint shown next to a view in a screen's ToolTipRelativeLayout, until removed.
 */
public class TAToolTip {
	private final ToolTipView toolTipView;

	public TAToolTip(ToolTipRelativeLayout layout, View anchor, String text) {
		// The view returned by the layout is kept because it is the only handle for removing this
		// tooltip later.
		toolTipView = layout.showToolTipForView(new ToolTip().withText(text).withShadow(), anchor);
	}

	public void removeToolTip() {
		toolTipView.remove();
	}
}
