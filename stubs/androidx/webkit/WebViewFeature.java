// Stands in for androidx.webkit, which the registries here do not serve: only the members the app calls.
package androidx.webkit;

public final class WebViewFeature {
    public static final String WEB_MESSAGE_LISTENER = "WEB_MESSAGE_LISTENER";

    private WebViewFeature() {}

    // The listener is built on the framework WebView's JavaScript interface, so it is always there.
    public static boolean isFeatureSupported(String feature) {
        // Unlike the library, every other feature reads false.
        return WEB_MESSAGE_LISTENER.equals(feature);
    }
}
