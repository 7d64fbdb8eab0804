/*
 * Base for fragments built around a grid. It finds the grid after the view is made and forwards
 * row taps to the subclass's onGridItemClick. The grid exists only from onViewCreated on, so
 * getGridView and setGridAdapter must not be called earlier.
 */
package com.solreno.android.app.fragment;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListAdapter;

import com.solreno.android.app.R;

/**
 * A fragment whose layout holds a grid with the id "grid"; a tap on a row reaches
 * onGridItemClick.
 */
public abstract class GridFragment extends BaseFragment {
    private GridView mGridView;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The layout must contain a GridView with id grid; otherwise this is null and the next
        // line throws.
        mGridView = (GridView) view.findViewById(R.id.grid);
        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // The parent is the same grid, so the cast holds.
                onGridItemClick((GridView) parent, v, position, id);
            }
        });
    }

    public GridView getGridView() {
        return mGridView;
    }

    public void setGridAdapter(ListAdapter adapter) {
        mGridView.setAdapter(adapter);
    }

    public abstract void onGridItemClick(GridView gridView, View view, int position, long id);
}
