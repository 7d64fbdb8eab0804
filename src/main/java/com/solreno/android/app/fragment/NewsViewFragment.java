/*
 * Builds one article page in one of two modes chosen by the "web_page" argument. In web mode the
 * WebView loads the mobile site page for the id and the header is hidden. Otherwise any passed
 * list row fills the header at once, then an API request for the article replaces the header and
 * renders the body as HTML. Views are found in onCreateView and used later by the network
 * callback, which checks that the view still exists.
 */
package com.solreno.android.app.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.solreno.android.app.R;
import com.solreno.android.app.SolrenoAndroid;
import com.solreno.android.app.view.NewsListItem;

import org.json.JSONObject;

/**
 * One page of the article screen: the article fetched from the API and shown as HTML, or the
 * article's web page.
 */
public class NewsViewFragment extends Fragment {
    private TextView titleView, timeView;
    private ImageView thumbnailView;
    private View progress;
    private WebView webView;

    /**
     * Shows the row's title, time and thumbnail at once, then the article.
     */
    public static NewsViewFragment newInstance(String newsId, NewsListItem item) {
        // Reuses the article-mode factory, then adds the row to the same arguments bundle before
        // the fragment is attached.
        NewsViewFragment fragment = newInstance(newsId, false);
        fragment.getArguments().putSerializable("news_item", item);
        return fragment;
    }

    /**
     * @param webPage false for the article alone, true for its web page.
     */
    public static NewsViewFragment newInstance(String newsId, boolean webPage) {
        Bundle args = new Bundle();
        args.putString("news_id", newsId);
        args.putBoolean("web_page", webPage);
        NewsViewFragment fragment = new NewsViewFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_newsview, container, false);
        titleView = (TextView) view.findViewById(R.id.newsview_title);
        timeView = (TextView) view.findViewById(R.id.newsview_time);
        thumbnailView = (ImageView) view.findViewById(R.id.newsview_thumbnail);
        progress = view.findViewById(R.id.newsview_progress);
        webView = (WebView) view.findViewById(R.id.newsview_content);

        String newsId = getArguments().getString("news_id");
        // Web mode shows no header or spinner; the WebView has its own content.
        if (getArguments().getBoolean("web_page")) {
            titleView.setVisibility(View.GONE);
            timeView.setVisibility(View.GONE);
            progress.setVisibility(View.GONE);
            // A WebViewClient keeps link navigation inside this WebView instead of handing it to a
            // browser.
            webView.setWebViewClient(new WebViewClient());
            webView.loadUrl(SolrenoAndroid.WEB_URL_M + newsId);
        } else {
            NewsListItem item = (NewsListItem) getArguments().getSerializable("news_item");
            // Null when the fragment came from the boolean factory; the header then stays empty
            // until the API answers.
            if (item != null) {
                showHeader(item.title, item.time, item.thumbnail);
            }
            loadArticle(newsId);
        }
        return view;
    }

    private void showHeader(String title, String time, String image) {
        titleView.setText(title);
        timeView.setText(time);
        // Images show unless the user turned them off (default on) or the URL is empty; otherwise
        // the thumbnail keeps its layout visibility.
        if (SolrenoAndroid.sharedPrefs.getBoolean("prefShowImages", true) && !"".equals(image)) {
            thumbnailView.setVisibility(View.VISIBLE);
            SolrenoAndroid.getImageLoader().displayImage(image, thumbnailView);
        }
    }

    private void loadArticle(String newsId) {
        SolrenoAndroid.getAQuery().ajax(SolrenoAndroid.API_URL + newsId, JSONObject.class, new AjaxCallback<JSONObject>() {
            @Override
            public void callback(String url, JSONObject article, AjaxStatus status) {
                // The response can arrive after the view was destroyed; touching the old views
                // then would act on a dead layout.
                if (getView() == null) return;
                progress.setVisibility(View.GONE);
                // On a failed request the spinner is gone and any header from the list row stays.
                if (article == null) return;

                // Time and author are joined as "time - author".
                showHeader(article.optString("title"), article.optString("time") + " - "
                        + article.optString("author"), article.optString("image"));
                // The body is the image caption in italics, then the article's own HTML, then its
                // categories in small print.
                String html = "<p><i>" + article.optString("image_desc") + "</i></p>"
                        + article.optString("content")
                        + "<p><small>" + article.optString("categories") + "</small></p>";
                // The stored size (default 18) is applied before loading so the page renders at
                // that size.
                webView.getSettings().setDefaultFontSize(SolrenoAndroid.sharedPrefs.getInt("prefFontSize", 18));
                // The base URL lets relative links and images in the content resolve against the
                // web site.
                webView.loadDataWithBaseURL(SolrenoAndroid.WEB_URL, html, "text/html", "UTF-8", null);
            }
        });
    }
}
