/*
 * Base for fragments whose layout may hold a SwipeRefreshLayout with id swipe_container: it
 * inflates the subclass's layout, wires the pull gesture to onRefresh, and gives subclasses
 * onRefreshingStateChanged to show or hide the spinner. Layouts without that view also work,
 * because both methods skip the spinner when it is missing.
 */
package com.solreno.android.app.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.solreno.android.app.R;

public abstract class BaseFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {

    /**
     * Layout resource inflated by this fragment.
     *
     * @return layout resource id
     */
    protected abstract int getLayoutResource();

    private SwipeRefreshLayout mSwipeRefreshLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(getLayoutResource(), container, false);

        mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_container);
        if (mSwipeRefreshLayout != null) {
            mSwipeRefreshLayout.setOnRefreshListener(this);
            mSwipeRefreshLayout.setColorSchemeResources(R.color.color_accent, R.color.color_primary);
        }

        return view;
    }

    @Override
    public void onRefresh() {
        // Child classes override this to actually reload.
        onRefreshingStateChanged(false);
    }

    protected void onRefreshingStateChanged(final boolean refreshing) {
        if (mSwipeRefreshLayout != null) {
            // setRefreshing is posted to the view's queue instead of being called directly, so it
            // runs on the UI thread after work already pending on that view.
            mSwipeRefreshLayout.post(new Runnable() {
                @Override
                public void run() {
                    mSwipeRefreshLayout.setRefreshing(refreshing);
                }
            });
        }
    }
}
