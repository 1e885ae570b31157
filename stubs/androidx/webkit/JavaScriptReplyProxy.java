// Stands in for androidx.webkit, which the registries here do not serve: only the members the app calls.
package androidx.webkit;

import android.webkit.WebView;

import org.json.JSONObject;

public class JavaScriptReplyProxy {
    private final WebView view;
    private final String name;

    JavaScriptReplyProxy(WebView view, String name) {
        this.view = view;
        this.name = name;
    }

    // Delivers the text as the page-side object's onmessage event, as the library's injected object does.
    public void postMessage(String message) {
        // evaluateJavascript reaches only the top frame; the library answers the sending frame.
        view.evaluateJavascript(name + ".onmessage({data: " + JSONObject.quote(message) + "})", null);
    }
}
