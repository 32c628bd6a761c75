/*
 * Pull-to-refresh scroll view that swaps in a custom header for the top edge. The library calls
 * createLoadingLayout for each loading layout it builds. Only PULL_FROM_START gets a
 * PullToRefreshRotateHeader, so the bottom layout in other modes keeps the library default.
 */
package com.gardetor.blackcard.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.handmark.pulltorefresh.library.internal.LoadingLayout;

public class CustomPullToRefreshScrollView extends PullToRefreshScrollView {

	public CustomPullToRefreshScrollView(Context context) {
		super(context);
	}

	public CustomPullToRefreshScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CustomPullToRefreshScrollView(Context context, PullToRefreshBase.Mode mode) {
		super(context, mode);
	}

	@Override
	protected LoadingLayout createLoadingLayout(Context context,
													   PullToRefreshBase.Mode mode, TypedArray attrs) {
		LoadingLayout headerLayout = null;
		if( mode == PullToRefreshBase.Mode.PULL_FROM_START )
			headerLayout = new PullToRefreshRotateHeader( context, mode, attrs );
		else
			headerLayout = super.createLoadingLayout( context, mode, attrs );
		return headerLayout;
	}
}
