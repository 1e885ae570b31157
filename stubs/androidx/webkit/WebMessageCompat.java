// Stands in for androidx.webkit, which the registries here do not serve: only the members the app calls.
package androidx.webkit;

public class WebMessageCompat {
    private final String data;

    public WebMessageCompat(String data) { this.data = data; }

    public String getData() { return data; }
}
