/*
 * GridView that can switch to measuring all its rows instead of the height offered. Off by
 * default, so it then behaves as a plain GridView; setExpanded takes effect on the next measure
 * pass.
 */
package com.solreno.android.app.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.GridView;

/**
 * A GridView that, once expanded, measures the full height of all its rows, so it can sit inside
 * a scroll view with other views after it.
 */
public class GridViewExpanded extends GridView {
	/**
	 * False: measure with the parent's height spec as usual.
	 */
	private boolean expanded = false;

	public GridViewExpanded(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setExpanded(boolean expanded) {
		this.expanded = expanded;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (expanded) {
			// The largest height an AT_MOST spec can carry lets the grid lay out every row.
			int expandSpec = View.MeasureSpec.makeMeasureSpec(View.MEASURED_SIZE_MASK, View.MeasureSpec.AT_MOST);
			super.onMeasure(widthMeasureSpec, expandSpec);
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
