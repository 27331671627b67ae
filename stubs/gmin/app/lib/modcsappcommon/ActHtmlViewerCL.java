// Stand-in for the maker's own library gmin.app.lib.modcsappcommon (not published): shows an HTML
// report, given as the String extra "html", in a WebView. beginLoading()/isLoading() let the
// report task wait until the page has loaded (or the screen is gone).
package gmin.app.lib.modcsappcommon;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class ActHtmlViewerCL extends Activity {
    public static final String EXTRA_HTML = "html";
    private static volatile boolean loading;

    public static void beginLoading() {
        loading = true;
    }

    public static boolean isLoading() {
        return loading;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                loading = false;
            }
        });
        setContentView(webView);
        webView.loadDataWithBaseURL(null, getIntent().getStringExtra(EXTRA_HTML), "text/html", "UTF-8", null);
    }

    @Override
    protected void onDestroy() {
        loading = false;
        super.onDestroy();
    }
}
