// Stands in for androidx.webkit, which the registries here do not serve: only the members the app calls.
package androidx.webkit;

import android.net.Uri;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.util.Set;

public final class WebViewCompat {
    public interface WebMessageListener {
        void onPostMessage(WebView view, WebMessageCompat message, Uri sourceOrigin, boolean isMainFrame,
                JavaScriptReplyProxy replyProxy);
    }

    private WebViewCompat() {}

    public static void addWebMessageListener(WebView view, String name, Set<String> allowedOrigins,
            WebMessageListener listener) {
        JavaScriptReplyProxy proxy = new JavaScriptReplyProxy(view, name);
        view.addJavascriptInterface(new Object() {
            // The WebView calls this on its own thread; its URL may only be read on the UI thread.
            @JavascriptInterface public void postMessage(String message) {
                view.post(() -> {
                    String url = view.getUrl();
                    Uri page = url == null ? null : Uri.parse(url);
                    if (page == null || page.getScheme() == null || page.getHost() == null) return;
                    String origin = page.getScheme() + "://" + page.getHost()
                            + (page.getPort() == -1 ? "" : ":" + page.getPort());
                    // The interface can't tell frames apart, so only pages whose origin is allowed are heard.
                    if (allowedOrigins.contains(origin)) {
                        // isMainFrame is always true here, unlike the library.
                        listener.onPostMessage(view, new WebMessageCompat(message), Uri.parse(origin), true, proxy);
                    }
                });
            }
        }, name);
    }
}
