package tv.wizzard.podcastapp.Views;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * The comments page of an episode (the intent's data).
 */
public class CommentActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getIntent().getStringExtra("comment_title"));
        WebView web = new WebView(this);
        web.setWebViewClient(new WebViewClient());
        setContentView(web);
        web.loadUrl(getIntent().getDataString());
    }
}
