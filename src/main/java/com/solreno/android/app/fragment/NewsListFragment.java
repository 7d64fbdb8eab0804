/*
 * Shows a grid of news items for one tab, chosen by the "tag" argument, and fills it with JSON
 * arrays fetched from SolrenoAndroid.API_URL or read from a per-tag cache. onActivityCreated sets
 * up the list once and posts the first load. loadLatestEntries, loadNextEntries and onRefresh all
 * pass through loadEntries to a single DataLoader, which picks a cache or network source in
 * fetchData, merges rows in processData and resets the UI in finishing. The loading flag blocks a
 * second load while one runs, and firstLoad makes the first load read the cache and then schedule
 * a network reload two seconds later. The host activity must implement Callbacks and
 * FragmentActivityStatus; it receives item clicks and the toolbar title.
 */
package com.solreno.android.app.fragment;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.solreno.android.app.SolrenoAndroid;
import com.solreno.android.app.R;
import com.solreno.android.app.adapter.NewsListAdapter;
import com.solreno.android.app.helper.FragmentActivityStatus;
import com.solreno.android.app.util.HttpUtils;
import com.solreno.android.app.util.Utils;
import com.solreno.android.app.view.NewsListItem;
import com.solreno.android.app.widget.GridViewExpanded;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewsListFragment extends GridFragment {

    /**
     * Footer views used for paging: while a load runs, the button is hidden and the progress
     * indicator is shown in its place.
     */
    private View loadMoreButton, loadMoreProgress, footerView;
    private ArrayList<NewsListItem> listItems;
    private NewsListAdapter listAdapter;
    /**
     * loading is true between beforeLoading and afterLoading. firstLoad stays true until the first
     * finishing call, unless the tag is search or the user pages.
     */
    private boolean loading;
    private boolean firstLoad = true;
    private String pageTag = "";

    private DataLoader loaderTask = null;

    private FragmentActivityStatus fragmentActivityStatus;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        footerView = view.findViewById(R.id.load_more);
        loadMoreButton = view.findViewById(R.id.load_more_text);
        loadMoreProgress = view.findViewById(R.id.load_more_progress);

        return view;
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.fragment_newslist;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ((GridViewExpanded) getGridView()).setExpanded(true);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The tag sets both the request URL in fetchData and the cache key. The arguments must
        // hold "tag", and a tag that does not start with popular also needs "title".
        pageTag = getArguments().getString("tag");

        // The instance survives configuration changes, so listItems and listAdapter are kept, and
        // the null check below skips a fresh load when the view is recreated.
        setRetainInstance(true);

        if(pageTag.startsWith("popular")){
            Integer.valueOf(pageTag.replace("popular-", ""));
            fragmentActivityStatus.setToolbarTitle(getResources().getString(R.string.popular));
        }else {
            fragmentActivityStatus.setToolbarTitle(getArguments().getString("title"));
        }

        // A long press on a grid item opens the menu built in onCreateContextMenu.
        registerForContextMenu(getGridView());

        loading = false;

        // A search has no cached copy to show first, so it starts straight on the network path.
        if (pageTag.equals("search")) {
            firstLoad = false;
        }
        // Favorites and popular tabs arrive as one whole list, so the paging footer is hidden.
        if (pageTag.equals("favorites") || pageTag.startsWith("popular")){
            footerView.setVisibility(View.GONE);
        }

        loadMoreButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                loadNextEntries();
            }
        });

        // This runs only on first creation. The load is posted to the handler's queue so that it
        // runs after setGridAdapter below has attached the adapter.
        if (listAdapter == null) {
            listItems = new ArrayList<NewsListItem>();

            listAdapter = new NewsListAdapter(getActivity(), listItems);

            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    loadLatestEntries();
                }
            });
        }

        setGridAdapter(listAdapter);
    }

    @Override
    public void onPause() {
        super.onPause();

        // stop cancels any request and runs finishing, which clears loading so a later load can
        // start.
        if (loaderTask != null) {
            loaderTask.stop();
        }
    }

    @Override
    public void onResume() {
        listAdapter.notifyDataSetInvalidated();

        super.onResume();
    }

    /**
     * A dummy implementation of the {@link Callbacks} interface that does nothing.
     * Used only when this fragment is not attached to an activity.
     */
    private static Callbacks sDummyCallbacks = new Callbacks() {
        @Override
        public void onItemSelected(String newsId, NewsListItem feedItem) {
        }
    };

    /**
     * The fragment's current callback object, which is notified of list item
     * clicks.
     */
    private Callbacks mCallbacks = sDummyCallbacks;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Activities containing this fragment must implement its callbacks.
        if (!(activity instanceof Callbacks)) {
            throw new IllegalStateException(
                    "Activity must implement fragment's callbacks.");
        }

        // Both interfaces are cast from the same activity; the second cast throws
        // ClassCastException if the activity does not implement FragmentActivityStatus.
        mCallbacks = (Callbacks) activity;

        fragmentActivityStatus = (FragmentActivityStatus) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Reset the active callbacks interface to the dummy implementation.
        mCallbacks = sDummyCallbacks;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        MenuInflater inflater = getActivity().getMenuInflater();
        inflater.inflate(R.menu.newsitem_list, menu);
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        // The menu label switches to the remove text when the item's id is already in favsList,
        // which is shared through SolrenoAndroid.
        if (SolrenoAndroid.favsList.contains(listItems.get(info.position).id)) {
            menu.findItem(R.id.menu_favorite).setTitle(R.string.remove_from_favorite);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        switch (item.getItemId()) {
            case R.id.menu_share:
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TITLE, listItems.get(info.position).title);
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, listItems.get(info.position).title);
                shareIntent.putExtra(Intent.EXTRA_TEXT, listItems.get(info.position).title + " - " + listItems.get(info.position).url);
                startActivity(Intent.createChooser(shareIntent, getResources().getString(R.string.share_via)));
                break;
            case R.id.menu_favorite:
                if (!SolrenoAndroid.favsList.contains(listItems.get(info.position).id)) {
                    SolrenoAndroid.favsList.add(listItems.get(info.position).id);
                    Toast.makeText(getActivity().getApplicationContext(), R.string.added_to_favorites, Toast.LENGTH_SHORT).show();
                } else {
                    SolrenoAndroid.favsList.remove(listItems.get(info.position).id);
                    // On the favorites tab the removed item also leaves the grid, so the tab keeps
                    // matching favsList; on other tabs the item stays.
                    if (pageTag.equals("favorites")) {
                        listItems.remove(info.position);
                    }
                    Toast.makeText(getActivity().getApplicationContext(), R.string.removed_from_favorites, Toast.LENGTH_SHORT).show();
                }
                listAdapter.notifyDataSetChanged();
                break;
            default:
                break;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onRefresh() {
        // A pull asks for the newest items unless a load is already running.
        if (!loading) {
            loadLatestEntries();
        }
    }

    @Override
    public void onGridItemClick(GridView gridView, View view, int position, long id) {
        // Grid positions index listItems directly, because the adapter is built over that same
        // list.
        NewsListItem item = listItems.get(position);
        mCallbacks.onItemSelected(item.id, item);
    }

    private void beforeLoading() {
        loading = true;
        loadMoreProgress.setVisibility(View.VISIBLE);
        loadMoreButton.setVisibility(View.GONE);
        try {
            // The pull spinner is shown only after the first load; the first cache load shows just
            // the footer progress.
            if (!firstLoad) {
                onRefreshingStateChanged(true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void afterLoading() {
        // finishing calls this on each path, which clears loading and restores the footer and
        // spinner.
        listAdapter.notifyDataSetChanged();
        loading = false;
        loadMoreProgress.setVisibility(View.GONE);
        loadMoreButton.setVisibility(View.VISIBLE);
        try {
            onRefreshingStateChanged(false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void loadEntries(boolean latest) {
        // A load is ignored while one is running. A single DataLoader is reused, so its state
        // carries over between loads; errorStr is cleared once it has been shown.
        if (!loading) {
            if (loaderTask == null) {
                loaderTask = new DataLoader();
            }
            loaderTask.start(latest);
        }
    }

    void loadLatestEntries() {
        loadEntries(true);
    }

    void loadNextEntries() {
        // Paging clears firstLoad, so this load and all later ones skip the initial cache path.
        firstLoad = false;
        loadEntries(false);
    }

    /**
     * Holds the mode of the current load: start resets loadLatest, loadFromCache and offset, while
     * errorStr lasts until finishing shows it.
     */
    private class DataLoader {
        AQuery aQuery;
        boolean loadLatest, loadFromCache;
        String thumbSize = "thumb_size=400";
        String apiUrl = "", errorStr = "";
        int offset;
        AjaxCallback<String> ajaxCallback = new AjaxCallback<String>() {
            @Override
            public AjaxCallback<String> timeout(int millis) {
                finishing("", true);
                return super.timeout(millis);
            }

            @Override
            public void callback(String url, String json, AjaxStatus status) {
                // The body goes to processData, which treats a null or empty body as a failed load
                // and forces a finish.
                processData(json);
                super.callback(url, json, status);
            }
        };

        public DataLoader() {
            aQuery = SolrenoAndroid.getAQuery();
        }

        public void start(boolean latest) {
            loadFromCache = false;
            loadLatest = latest;
            beforeLoading();
            // Offset 0 asks for the newest items. When paging, the offset is the number of items
            // already shown, so 20 items give offset=20.
            offset = 0;
            if (!loadLatest) {
                offset = listItems.size();
            }
            fetchData();
        }

        public void stop() {
            aQuery.ajaxCancel();
            finishing("", true);
        }

        private void fetchData() {
            // Picks the source. The first load reads the cache. A later newest-items load with no
            // connection records an error and falls back to the cache. Paging with no connection
            // still sends the request.
            if (firstLoad) {
                loadFromCache = true;
            } else if (!HttpUtils.isConnected(getActivity().getApplicationContext())) {
                errorStr = "Connection failed.";
                if (loadLatest) {
                    loadFromCache = true;
                }
            }
            // A search always uses the network.
            if (pageTag.equals("search")) {
                loadFromCache = false;
                double pageSize = 10.0;
                // Search pages by page number, not offset, with 10 items per page: offset 0 gives
                // page 1, offset 10 gives page 2, and offset 15 gives ceil(2.5) = 3.
                int page = (int) Math.ceil((offset + pageSize) / pageSize);
                apiUrl = SolrenoAndroid.API_URL + "search/"
                        + Uri.encode(getArguments().getString("query")) + "/page/" + page + "/?" + thumbSize;
            } else if (loadFromCache) {
                // The cached string is processed at once, so finishing runs before fetchData
                // returns.
                processData(Utils.loadStringFromCache(getActivity().getApplicationContext(), pageTag));
            } else if (pageTag.contains("cat_")) {
                apiUrl = SolrenoAndroid.API_URL + pageTag.replace("cat_", "") + "?offset=" + offset + "&" + thumbSize;
            } else if (pageTag.contains("focus_")) {
                apiUrl = SolrenoAndroid.API_URL + pageTag.replace("focus_", "focus/") + "?offset=" + offset + "&" + thumbSize;
            } else if (pageTag.equals("favorites")) {
                // All favorite ids are sent as one comma-separated news_id list, so the whole tab
                // comes back in one response.
                String id = TextUtils.join(",", SolrenoAndroid.favsList);
                apiUrl = SolrenoAndroid.API_URL + "?news_id=" + id + "&" + thumbSize;
            } else if(pageTag.startsWith("popular")){
                apiUrl = SolrenoAndroid.API_URL + "popular?range="+pageTag.replace("popular-", "")+"&" + thumbSize;
            } else {
                apiUrl = SolrenoAndroid.API_URL + "?offset=" + offset + "&" + thumbSize;
            }
            // Cache loads never start a request.
            if (!loadFromCache && !apiUrl.equals("")) {
                aQuery.ajax(apiUrl, String.class, ajaxCallback);
            }
        }

        private void processData(String data) {
            if ((data != null) && (!data.equals(""))) {
                JSONArray jsonArray = null;
                try {
                    jsonArray = new JSONArray(data);
                } catch (JSONException e) {
                    // A body that is not a JSON array cancels the request and forces a finish
                    // through stop.
                    stop();
                    e.printStackTrace();
                }
                if (jsonArray == null) {
                    finishing("", true);
                } else {
                    int size = jsonArray.length();
                    Long lastUpdate = SolrenoAndroid.sharedPrefs.getLong("lastUpdate_" + pageTag, 0);

                    // clear old list data when the cache is stale, loaded from cache, or for non-scrolling tabs
                    if (((System.currentTimeMillis() - lastUpdate) >= 21600000L && loadLatest) || loadFromCache || pageTag.startsWith("popular") || pageTag.equals("favorites")) {
                        listItems.clear();
                    }

                    try {
                        JSONObject rowObject;
                        int added = 0;
                        // Newest-items network loads on scrolling tabs merge at the head: rows are
                        // inserted in response order until one has the id that is currently on
                        // top.
                        if (!loadFromCache && loadLatest && !pageTag.startsWith("popular") && !pageTag.equals("favorites")) {
                            String topId = "";
                            if (listItems.size() > 0)
                                topId = listItems.get(0).id;

                            boolean update = false;
                            int i = 0;
                            while (!update && i < size) {
                                rowObject = jsonArray.getJSONObject(i);
                                if (rowObject.getString("id").equals(topId)) {
                                    update = true;
                                    // The decrement cancels the increment below, so i ends at the
                                    // index of the matching row. If the old top item is the fourth
                                    // row, rows 0 to 2 are inserted and added is 3; with no match,
                                    // every row is inserted and added equals size.
                                    i--;
                                } else {
                                    listItems.add(i, new NewsListItem(rowObject.getString("id"), rowObject.getString("title"), rowObject.getString("time"), rowObject.getString("image"), rowObject.getString("url")));
                                }
                                i++;
                            }
                            added = i;
                            Toast.makeText(getActivity().getApplicationContext(), added + " items loaded", Toast.LENGTH_SHORT).show();
                        } else {
                            // Paging, cache and whole-list loads append every row in response
                            // order.
                            for (int i = 0; i < size; i++) {
                                rowObject = jsonArray.getJSONObject(i);
                                listItems.add(new NewsListItem(rowObject.getString("id"), rowObject.getString("title"), rowObject.getString("time"), rowObject.getString("image"), rowObject.getString("url")));
                            }
                        }
                    } catch (JSONException e) {
                        // A row missing one of the five fields stops parsing there. Rows already
                        // added stay, and the load still finishes as a success with this data.
                        e.printStackTrace();
                    }
                    finishing(data, false);
                }
            } else {
                finishing("", true);
            }
        }

        private void finishing(String data, boolean force) {
            // force marks a failed or cancelled load, which skips caching. Only a successful
            // newest-items network load rewrites the cache for pageTag, and lastUpdate, which
            // drives the six-hour replace rule, is stamped only for scrolling tabs.
            afterLoading();
            if (!force && loadLatest && !loadFromCache) {
                Utils.saveStringToCache(getActivity().getApplicationContext(), data, pageTag);
                if (!pageTag.equals("search") && !pageTag.startsWith("popular") && !pageTag.equals("favorites")) {
                    SolrenoAndroid.sharedPrefs.edit()
                            .putLong("lastUpdate_" + pageTag, System.currentTimeMillis())
                            .commit();
                }
            }
            if (!errorStr.equals("")) {
                Toast.makeText(getActivity().getApplicationContext(), errorStr, Toast.LENGTH_SHORT).show();
                errorStr = "";
            }
            // This runs once. The flag is cleared before the delayed reload, so that reload takes
            // the network branch. A fragment that has left its activity by then loads nothing.
            if (firstLoad) {
                firstLoad = false;
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (isAdded())
                            loadLatestEntries();
                    }
                }, 2000L);
            }
        }
    }

    /**
     * A callback interface that all activities containing this fragment must
     * implement. This mechanism allows activities to be notified of item
     * selections.
     */
    public interface Callbacks {
        /**
         * Callback for when an item has been selected.
         */
        public void onItemSelected(String id, NewsListItem feedItem);
    }
}
