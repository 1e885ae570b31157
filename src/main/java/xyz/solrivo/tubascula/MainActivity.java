/*
 * Hosts a web app in a WebView under a fixed HTTPS origin, answers requests for its bundled pages
 * from the APK's assets, and bridges the page to native features. The page sends JSON messages
 * with an "action" through a web message listener; handleMessage routes them to CSV export, saving
 * the installation QR, or the Bluetooth scale flow. For a scale, the path runs from address and
 * unit checks through the runtime permission request and a paired-device chooser to startScale.
 * There, a ScaleConnection's updates are passed back to the page as JSON by send. A generation
 * counter, bumped by stopScale, makes updates from any replaced or stopped connection get dropped.
 * File picking, CSV saving and QR saving come back through onActivityResult, matched by request
 * code.
 */
package xyz.solrivo.tubascula;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public final class MainActivity extends Activity {
    private static final String TAG = "TuBasculaAndroid";
    /**
     * Navigation and message origin checks compare against this origin, and the listed asset paths
     * under it are answered from bundled assets instead of the network.
     */
    private static final String ORIGIN = "https://scale-app.example";
    private static final String HOST = "scale-app.example";
    /**
     * Any path starting with one of these prefixes is served from the APK's assets; see
     * isLocalAsset.
     */
    private static final String[] LOCAL_ASSET_PREFIXES = {"/assets/", "/presentacion/"};
    private static final String[] NEARBY_PERMISSIONS = {Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.BLUETOOTH_SCAN};
    /**
     * Used both as the bundled asset name under "assets/" and as the suggested title when the user
     * picks where to save it.
     */
    private static final String INSTALLATION_QR = "QR_Descargar_Tu_Bascula.png";
    /**
     * Request codes that tell the permission result and the three activity results apart in the
     * callbacks.
     */
    private static final int NEARBY = 7, PICK_FILE = 8, SAVE_CSV = 9, SAVE_INSTALLATION_QR = 10;

    private WebView web;
    private BluetoothAdapter adapter;
    private ScaleConnection connection;
    /**
     * The open device chooser, kept so stopScale can dismiss it when the page stops or reconnects.
     */
    private AlertDialog chooser;
    /**
     * Proxy from the last page message that reached the scale handling; send does nothing while it
     * is null.
     */
    private JavaScriptReplyProxy reply;
    /**
     * The WebView's pending file chooser callback; it is answered with null before being replaced
     * and on destroy, so the page's request is not left open.
     */
    private ValueCallback<Uri[]> fileCallback;
    /**
     * CSV text waiting for the user to pick a destination; while non-null, further export requests
     * are ignored.
     */
    private String csv;
    /**
     * Either "00" or "99" after a valid connect; stopScale resets it to null, which makes a late
     * permission result be ignored.
     */
    private String addressMode;
    private String displayUnit;
    /**
     * Bumped by stopScale; startScale captures it so callbacks from older connections can be
     * recognised.
     */
    private int generation;

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        BluetoothManager bluetooth = getSystemService(BluetoothManager.class);
        // Stays null when the device has no Bluetooth service; showDevices then asks the user to
        // enable Bluetooth.
        adapter = bluetooth == null ? null : bluetooth.getAdapter();
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        web = new WebView(this);

        WebSettings settings = web.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // File and content URLs are disabled; bundled pages reach the WebView through
        // shouldInterceptRequest instead.
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        // Appends an app marker to the default user agent, which loaded pages and the server can
        // see.
        settings.setUserAgentString(settings.getUserAgentString() + " TuBasculaAndroid/1");

        web.setWebViewClient(new AppClient());
        web.setWebChromeClient(new WebChromeClient() {
            @Override public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback, FileChooserParams params) {
                // A chooser that is still waiting gets null first, so only one callback is pending
                // at a time.
                if (fileCallback != null) fileCallback.onReceiveValue(null);
                fileCallback = callback;
                try { startActivityForResult(params.createIntent(), PICK_FILE); }
                catch (ActivityNotFoundException blocked) { fileCallback = null; callback.onReceiveValue(null); }
                return true;
            }
        });
        // Without WEB_MESSAGE_LISTENER support no bridge is installed, and page messages never
        // reach handleMessage.
        if (WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
            WebViewCompat.addWebMessageListener(web, "TuBasculaNative", Collections.singleton(ORIGIN), (view, message, source, main, proxy) -> {
                // The listener is limited to ORIGIN, and only main-frame messages whose source
                // also passes isAppOrigin are handled.
                if (main && isAppOrigin(source)) handleMessage(message.getData(), proxy);
            });
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            web.setOnApplyWindowInsetsListener((view, insets) -> {
                // Pads the WebView clear of the system bars and cutout; the bottom takes the
                // larger of bar and keyboard height, e.g. bars 48 and keyboard 800 give 800.
                Insets bars = insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
                Insets keyboard = insets.getInsets(WindowInsets.Type.ime());
                view.setPadding(bars.left, bars.top, bars.right, Math.max(bars.bottom, keyboard.bottom));
                return WindowInsets.CONSUMED;
            });
        }

        setContentView(web);
        web.loadUrl(ORIGIN + "/");
    }

    /**
     * Decides which navigations stay in the WebView and answers app-origin requests for bundled
     * files.
     */
    private final class AppClient extends WebViewClient {
        @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Subframe navigations are left to the WebView unchanged.
            if (!request.isForMainFrame()) return false;
            Uri target = request.getUrl();
            String path = target.getPath();
            if (isAppOrigin(target)) {
                // App-origin documents and guides go to DownloadManager instead of loading; other
                // app-origin pages load normally.
                if (path != null && (path.startsWith("/api/documents/") || path.startsWith("/guias/"))) {
                    download(target);
                    return true;
                }
                return false;
            }
            // Foreign https and mailto links open in another app; every other foreign navigation
            // is blocked by returning true.
            String scheme = target.getScheme();
            if ("https".equals(scheme) || "mailto".equals(scheme)) {
                try { startActivity(new Intent(Intent.ACTION_VIEW, target)); }
                catch (ActivityNotFoundException missing) { toast("No hay aplicación disponible para abrir este enlace."); }
            }
            return true;
        }

        @Override public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            Uri target = request.getUrl();
            // Returning null lets the WebView fetch normally, so only GET requests to the app
            // origin can be served locally.
            if (!"GET".equals(request.getMethod()) || !isAppOrigin(target)) return null;
            String path = target.getPath();
            // Paths containing ".." are never mapped to asset names and go to the network instead.
            if (path == null || path.contains("..")) return null;
            if ("/".equals(path)) path = "/index.html";
            if ("/presentacion/".equals(path)) path = "/presentacion/index.html";
            if (!isLocalAsset(path)) return null;

            // MIME comes from the extension, and anything unmatched, including .html, is sent as
            // text/html.
            String mime = path.endsWith(".js") ? "application/javascript"
                    : path.endsWith(".css") ? "text/css"
                    : path.endsWith(".png") ? "image/png"
                    : path.endsWith(".webmanifest") ? "application/manifest+json"
                    : "text/html";
            try {
                // PNGs get no charset; each response carries the same self-only CSP, and the asset
                // name drops the leading slash, e.g. "/presentacion/" becomes
                // "presentacion/index.html".
                return new WebResourceResponse(
                        mime,
                        mime.equals("image/png") ? null : "UTF-8",
                        200,
                        "OK",
                        Collections.singletonMap(
                                "Content-Security-Policy",
                                "default-src 'self'; style-src 'self' 'unsafe-inline'; img-src 'self' data:; object-src 'none'; frame-src 'none'; base-uri 'none'"
                        ),
                        getAssets().open(path.substring(1))
                );
            } catch (IOException missing) {
                // A missing asset returns null, so the WebView falls back to requesting it from
                // the network.
                Log.w(TAG, "Recurso empaquetado ausente: " + path, missing);
                return null;
            }
        }
    }

    private static boolean isAppOrigin(Uri target) {
        return "https".equals(target.getScheme())
                && HOST.equals(target.getHost())
                && (target.getPort() == -1 || target.getPort() == 443)
                && target.getUserInfo() == null;
    }

    private static boolean isLocalAsset(String path) {
        if ("/index.html".equals(path) || "/app.js".equals(path) || "/styles.css".equals(path)
                || "/manifest.webmanifest".equals(path)) {
            return true;
        }
        for (String prefix : LOCAL_ASSET_PREFIXES) {
            if (path.startsWith(prefix)) return true;
        }
        return false;
    }

    private void handleMessage(String message, JavaScriptReplyProxy proxy) {
        // Messages that arrive while the activity is finishing or destroyed are dropped.
        if (message == null || isFinishing() || isDestroyed()) return;
        try {
            JSONObject request = new JSONObject(message);
            String action = request.getString("action");
            // CSV and QR actions leave the scale connection and reply target untouched.
            if ("csv".equals(action)) { saveCsv(request); return; }
            if ("saveInstallationQr".equals(action)) { openQrDestination(); return; }
            // Any other action, including an unknown one, first tears down the running connection
            // and chooser, then makes this proxy the reply target.
            stopScale();
            reply = proxy;
            if ("stop".equals(action)) { send("Báscula desconectada.", "", "", null, false); return; }
            if (!"connect".equals(action)) return;
            addressMode = request.optString("address");
            displayUnit = request.optString("unit");
            // optString yields "" for a missing key, so an absent address or unit fails this
            // check.
            if (!("00".equals(addressMode) || "99".equals(addressMode))
                    || !("kg".equals(displayUnit) || "lb".equals(displayUnit))) {
                send("Confirma el Adr y la unidad que muestra el indicador.", "", "", null, false);
                return;
            }
            // When permissions are missing, the flow resumes in onRequestPermissionsResult.
            if (!nearbyGranted()) requestPermissions(NEARBY_PERMISSIONS, NEARBY);
            else showDevices();
        } catch (JSONException invalid) {
            Log.w(TAG, "Mensaje inválido desde Pesajes", invalid);
        }
    }

    private boolean nearbyGranted() {
        // Before Android 12 these runtime permissions do not exist, so they count as granted.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.S
                || (checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED
                && checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED);
    }

    @Override public void onRequestPermissionsResult(int code, String[] permissions, int[] grants) {
        super.onRequestPermissionsResult(code, permissions, grants);
        // A null addressMode means stopScale ran after the request, so a late grant does not
        // reopen the chooser.
        if (code != NEARBY || addressMode == null) return;
        if (nearbyGranted()) showDevices();
        else send("Permite Dispositivos cercanos desde los ajustes de Android.", "", "", null, false);
    }

    private void showDevices() {
        try {
            if (adapter == null || !adapter.isEnabled()) {
                send("Activa Bluetooth y vuelve a pulsar Conectar.", "", "", null, false);
                return;
            }
            // Copies the bonded set and sorts it by label, so the dialog lists devices in a stable
            // order.
            List<BluetoothDevice> paired = new ArrayList<>(adapter.getBondedDevices());
            paired.sort(Comparator.comparing(MainActivity::deviceLabel));
            if (paired.isEmpty()) {
                send("Empareja la báscula desde los ajustes de Android.", "", "", null, false);
                return;
            }
            String[] names = new String[paired.size()];
            for (int i = 0; i < paired.size(); i++) names[i] = deviceLabel(paired.get(i));
            // The item listener indexes paired and names with the same choice, which works because
            // both are filled in the same order.
            chooser = new AlertDialog.Builder(this).setTitle("Elige la báscula emparejada")
                    .setItems(names, (dialog, choice) -> startScale(paired.get(choice), names[choice]))
                    .setNegativeButton("Cancelar", (dialog, unused) -> send("Selección cancelada.", "", "", null, false))
                    .setOnCancelListener(dialog -> send("Selección cancelada.", "", "", null, false))
                    .show();
        } catch (SecurityException denied) {
            send("Autoriza Dispositivos cercanos para listar equipos emparejados.", "", "", null, false);
        }
    }

    private static String deviceLabel(BluetoothDevice device) {
        String name = device.getName();
        // An unnamed device is shown as "Dispositivo · " followed by its hardware address.
        return (name == null ? "Dispositivo" : name) + " · " + device.getAddress();
    }

    private void startScale(BluetoothDevice device, String name) {
        // Updates from a connection replaced or stopped since it started are dropped.
        int current = generation;
        // The "00" address and the "lb" unit become boolean flags; ScaleConnection interprets
        // them.
        connection = new ScaleConnection(adapter, device, name, "00".equals(addressMode),
                "lb".equals(displayUnit), (status, deviceName, raw, kg, stable) ->
                runOnUiThread(() -> {
                    if (current == generation) send(status, deviceName, raw, kg, stable);
                }));
        connection.start();
    }

    private void stopScale() {
        // Incrementing before cancelling makes callbacks still in flight from the old connection
        // fail the generation check.
        generation++;
        addressMode = null;
        if (chooser != null) chooser.dismiss();
        chooser = null;
        if (connection != null) connection.cancel();
        connection = null;
    }

    private void send(String status, String name, String raw, Double kg, boolean stable) {
        // Nothing is posted until the page has sent a scale action.
        if (reply == null) return;
        try {
            JSONObject message = new JSONObject();
            message.put("status", status);
            message.put("device", name);
            message.put("raw", raw);
            // A missing weight is sent as JSON null rather than omitted.
            message.put("kg", kg == null ? JSONObject.NULL : kg);
            message.put("stable", stable);
            reply.postMessage(message.toString());
        } catch (JSONException | IllegalStateException unavailable) {
            Log.d(TAG, "Vista de Pesajes ya no disponible", unavailable);
        }
    }

    private void saveCsv(JSONObject request) throws JSONException {
        // Only one export can be pending; a second request is silently ignored until the first
        // result arrives.
        if (csv != null) return;
        String body = request.getString("content");
        // Rejects content longer than 4,000,000 characters before holding it in memory.
        if (body.length() > 4_000_000) { toast("La exportación supera el tamaño disponible."); return; }
        csv = body;
        Intent save = new Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
                .setType("text/csv").putExtra(Intent.EXTRA_TITLE, request.getString("name"));
        // If no document picker exists, csv is cleared so later exports are not blocked.
        try { startActivityForResult(save, SAVE_CSV); }
        catch (ActivityNotFoundException missing) { csv = null; toast("No hay un gestor de archivos disponible."); }
    }

    private void openQrDestination() {
        // The chosen destination returns through onActivityResult, which then calls
        // saveInstallationQr.
        Intent save = new Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
                .setType("image/png").putExtra(Intent.EXTRA_TITLE, INSTALLATION_QR);
        try { startActivityForResult(save, SAVE_INSTALLATION_QR); }
        catch (ActivityNotFoundException missing) { toast("No hay un gestor de archivos disponible."); }
    }

    private void saveInstallationQr(Uri destination) {
        // Copies the asset in 8 KiB chunks; a null output stream is turned into an IOException so
        // it takes the failure toast.
        try (InputStream source = getAssets().open("assets/" + INSTALLATION_QR);
             OutputStream output = getContentResolver().openOutputStream(destination)) {
            if (output == null) throw new IOException("Destino indisponible");
            byte[] chunk = new byte[8192];
            int read;
            while ((read = source.read(chunk)) != -1) output.write(chunk, 0, read);
        } catch (IOException | SecurityException error) {
            toast("No se pudo guardar el QR de instalación.");
            return;
        }
        // The share prompt appears only after the copy finished without error.
        new AlertDialog.Builder(this).setTitle("QR guardado")
                .setMessage("Puedes enviar la imagen al cliente desde el menú de compartir.")
                .setPositiveButton("Compartir", (dialog, choice) -> shareInstallationQr(destination))
                .setNegativeButton("Cerrar", null)
                .show();
    }

    private void shareInstallationQr(Uri destination) {
        // The read grant and ClipData let the receiving app open the saved document URI.
        Intent share = new Intent(Intent.ACTION_SEND).setType("image/png")
                .putExtra(Intent.EXTRA_STREAM, destination)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        share.setClipData(ClipData.newRawUri(INSTALLATION_QR, destination));
        try {
            startActivity(Intent.createChooser(share, "Compartir QR de Tu Báscula"));
        } catch (ActivityNotFoundException | SecurityException missing) {
            toast("El QR está guardado. Compártelo desde Archivos.");
        }
    }

    private void download(Uri target) {
        try {
            DownloadManager.Request request = new DownloadManager.Request(target)
                    .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            // The WebView's session cookie is attached only for document API downloads, not for
            // guides.
            String cookie = CookieManager.getInstance().getCookie(ORIGIN);
            if (cookie != null && target.getPath().startsWith("/api/documents/"))
                request.addRequestHeader("Cookie", cookie);
            // On Android 10 and up, files go to public Downloads; documents get a prefix, e.g.
            // /api/documents/42 becomes "TuBascula-42".
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                String name = target.getPath().startsWith("/guias/")
                        ? target.getLastPathSegment()
                        : "TuBascula-" + target.getLastPathSegment();
                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, name);
            }
            getSystemService(DownloadManager.class).enqueue(request);
            toast("Descarga iniciada.");
        } catch (RuntimeException blocked) {
            toast("No se pudo iniciar la descarga.");
        }
    }

    @Override protected void onActivityResult(int code, int result, Intent data) {
        super.onActivityResult(code, result, data);
        // parseResult yields null on cancel; the callback is cleared so it is not answered twice.
        if (code == PICK_FILE && fileCallback != null) {
            fileCallback.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(result, data));
            fileCallback = null;
        }
        if (code == SAVE_INSTALLATION_QR && result == RESULT_OK
                && data != null && data.getData() != null) {
            saveInstallationQr(data.getData());
        }
        // csv is cleared before the result is checked, so a cancelled save still unblocks the next
        // export.
        if (code != SAVE_CSV || csv == null) return;
        String content = csv;
        csv = null;
        if (result != RESULT_OK || data == null || data.getData() == null) return;
        try (OutputStream output = getContentResolver().openOutputStream(data.getData())) {
            if (output == null) throw new IOException("Destino indisponible");
            // Written as UTF-8, regardless of the platform default charset.
            output.write(content.getBytes(StandardCharsets.UTF_8));
            toast("Archivo CSV guardado.");
        } catch (IOException | SecurityException error) {
            toast("No se pudo guardar el archivo CSV.");
        }
    }

    private void toast(String text) { Toast.makeText(this, text, Toast.LENGTH_SHORT).show(); }

    @Override protected void onDestroy() {
        // Stops any scale connection, answers a pending file chooser with null, then destroys the
        // WebView.
        stopScale();
        if (fileCallback != null) fileCallback.onReceiveValue(null);
        web.destroy();
        super.onDestroy();
    }
}
