package xyz.solrivo.tubascula;

import static android.Manifest.permission.BLUETOOTH_CONNECT;
import static android.Manifest.permission.BLUETOOTH_SCAN;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.util.Pair;
import android.view.ViewGroup;
import android.webkit.*;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.*;

import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

// Starts the real MainActivity and drives it as Android, the WebView and its page would.
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String ORIGIN = "https://scale-app.example";
    // Adr 00 frames: +001250 and +001240 with 2 decimals; the last one's check is wrong.
    private static final String KG_12_50 = "\u0002+00125021F\u0003", KG_12_40 = "\u0002+00124021E\u0003",
            BAD_CHECK = "\u0002+00124021F\u0003";
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WebView web;
    private WebViewClient client;
    private BluetoothAdapter adapter;
    private BluetoothSocket socket;

    @Before public void start() throws Exception {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        web = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        client = shadowOf(web).getWebViewClient();
        // An enabled adapter with one paired indicator; Robolectric gives every caller the same socket.
        shadowOf(activity.getApplication()).grantPermissions(BLUETOOTH_CONNECT, BLUETOOTH_SCAN);
        adapter = activity.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(device).setName("Indicador");
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
        socket = device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
    }

    // The page's TuBasculaNative.postMessage, called as the WebView's bridge calls it.
    private void post(String message) throws Exception {
        Object bridge = shadowOf(web).getJavascriptInterface("TuBasculaNative");
        Method postMessage = bridge.getClass().getMethod("postMessage", String.class);
        postMessage.setAccessible(true);
        postMessage.invoke(bridge, message);
        idle();
    }

    private static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    // The last message that the page's onmessage received, or null.
    private JSONObject reply() throws Exception {
        String script = shadowOf(web).getLastEvaluatedJavascript();
        if (script == null) return null;
        return new JSONObject((String) new JSONTokener(script.substring(script.indexOf("data: ") + 6)).nextValue());
    }

    private String status() throws Exception { return reply().getString("status"); }

    // Waits for the scale's thread until the page's last message holds the text.
    private JSONObject await(String text) throws Exception {
        for (int i = 0; i < 500; i++, Thread.sleep(10)) {
            idle();
            if (reply() != null && reply().toString().contains(text)) return reply();
        }
        throw new AssertionError("La página no recibió " + text + "; última: " + reply());
    }

    // The page's connect message, then the paired indicator in the chooser.
    private void pick(String address, String unit) throws Exception {
        post("{'action':'connect','address':'" + address + "','unit':'" + unit + "'}");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
    }

    private void connect(String address, String unit) throws Exception {
        pick(address, unit);
        await("Esperando peso");
    }

    private void feed(String frames) throws Exception {
        shadowOf(socket).getInputStreamFeeder().write(frames.getBytes(StandardCharsets.ISO_8859_1));
        // Waits until the app's thread has read it all.
        for (int i = 0; i < 500 && socket.getInputStream().available() > 0; i++) Thread.sleep(10);
        Thread.sleep(50);
    }

    private static WebResourceRequest request(String url, String method, boolean mainFrame) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return method; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    private boolean tap(String url) { return client.shouldOverrideUrlLoading(web, request(url, "GET", true)); }

    private WebResourceResponse fetch(String url, String method) {
        return client.shouldInterceptRequest(web, request(url, method, true));
    }

    private byte[] packaged(String path) throws Exception {
        try (InputStream input = activity.getAssets().open(path)) { return input.readAllBytes(); }
    }

    @Test public void startsTheAppOriginInAFullScreenWebView() {
        WebSettings settings = web.getSettings();
        assertTrue(settings.getJavaScriptEnabled() && settings.getDomStorageEnabled());
        assertFalse(settings.getAllowFileAccess() || settings.getAllowContentAccess());
        assertTrue(settings.getUserAgentString().endsWith(" TuBasculaAndroid/1"));
        assertEquals(ORIGIN + "/", web.getUrl());
    }

    @Test public void hearsMessagesOnlyFromTheAppOrigin() throws Exception {
        web.loadUrl("https://otro.example/");
        post("{'action':'stop'}");
        assertNull(reply());
        web.loadUrl(ORIGIN + "/");
        post("{'action':'stop'}");
        assertEquals("Báscula desconectada.", status());
    }

    @Test public void servesThePackagedPagesWithThePolicy() throws Exception {
        WebResourceResponse page = fetch(ORIGIN + "/", "GET");
        assertEquals("text/html", page.getMimeType());
        assertEquals("UTF-8", page.getEncoding());
        assertTrue(page.getResponseHeaders().get("Content-Security-Policy").startsWith("default-src 'self'"));
        assertArrayEquals(packaged("index.html"), page.getData().readAllBytes());
        WebResourceResponse image = fetch(ORIGIN + "/assets/QR_Descargar_Tu_Bascula.png", "GET");
        assertEquals("image/png", image.getMimeType());
        assertNull(image.getEncoding());
        for (String path : new String[] {"/app.js", "/styles.css", "/manifest.webmanifest", "/presentacion/"}) {
            assertTrue(path, fetch(ORIGIN + path, "GET").getData().available() > 0);
        }
        // The rest goes to the network.
        assertNull(fetch(ORIGIN + "/", "POST"));
        assertNull(fetch("https://otro.example/index.html", "GET"));
        assertNull(fetch(ORIGIN + "/assets/../index.html", "GET"));
        assertNull(fetch(ORIGIN + "/api/documents/1", "GET"));
    }

    @Test public void loadsAppLinksAndHandsOthersToOtherApps() {
        assertFalse(tap(ORIGIN + "/pesajes"));
        assertTrue(tap("https://otro.example/a"));
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("https://otro.example/a"), view.getData());
        assertTrue(tap("mailto:ventas@otro.example"));
        assertEquals("mailto", shadowOf(activity).getNextStartedActivity().getData().getScheme());
        assertTrue(tap("tel:123"));
        assertNull(shadowOf(activity).getNextStartedActivity());
        // Subframes load on their own.
        assertFalse(client.shouldOverrideUrlLoading(web, request("https://otro.example/", "GET", false)));
    }

    @Test public void downloadsDocumentsWithTheSessionCookieAndGuidesWithout() {
        CookieManager.getInstance().setCookie(ORIGIN, "sesion=abc");
        assertTrue(tap(ORIGIN + "/api/documents/42") && tap(ORIGIN + "/guias/manual.pdf"));
        ShadowDownloadManager manager = shadowOf(activity.getSystemService(DownloadManager.class));
        ShadowDownloadManager.ShadowRequest document = shadowOf(manager.getRequest(0)), guide = shadowOf(manager.getRequest(1));
        assertEquals(List.of(Pair.create("Cookie", "sesion=abc")), document.getRequestHeaders());
        assertTrue(document.getDestination().toString().endsWith("/Download/TuBascula-42"));
        assertTrue(guide.getRequestHeaders().isEmpty());
        assertTrue(guide.getDestination().toString().endsWith("/Download/manual.pdf"));
        assertEquals("Descarga iniciada.", ShadowToast.getTextOfLatestToast());
    }

    @Test public void streamsAdr00ReadingsToThePage() throws Exception {
        connect("00", "kg");
        feed(KG_12_50 + KG_12_50 + KG_12_50 + KG_12_50);
        JSONObject reading = await("12.50");
        assertEquals("Indicador · 00:11:22:33:44:55", reading.getString("device"));
        assertEquals(12.5, reading.getDouble("kg"), 1e-9);
        assertFalse(reading.getBoolean("stable"));
        feed(KG_12_50);
        await("\"stable\":true");
    }

    @Test public void stopEndsTheConnection() throws Exception {
        connect("00", "kg");
        post("{'action':'stop'}");
        assertEquals("Báscula desconectada.", status());
        assertFalse(socket.isConnected());
        feed(KG_12_50);
        shadowOf(socket).getInputStreamFeeder().close();
        idle();
        assertEquals("Báscula desconectada.", status());
    }

    @Test public void asksToConfirmAnUnknownAdrOrUnit() throws Exception {
        post("{'action':'connect','address':'01','unit':'kg'}");
        assertEquals("Confirma el Adr y la unidad que muestra el indicador.", status());
        post("{'action':'connect','address':'99','unit':'g'}");
        assertEquals("Confirma el Adr y la unidad que muestra el indicador.", status());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test public void needsNearbyDevicesAndBluetoothOn() throws Exception {
        shadowOf(activity.getApplication()).denyPermissions(BLUETOOTH_CONNECT, BLUETOOTH_SCAN);
        post("{'action':'connect','address':'00','unit':'kg'}");
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {-1, -1});
        assertEquals("Permite Dispositivos cercanos desde los ajustes de Android.", status());
        shadowOf(activity.getApplication()).grantPermissions(BLUETOOTH_CONNECT, BLUETOOTH_SCAN);
        shadowOf(adapter).setEnabled(false);
        post("{'action':'connect','address':'00','unit':'kg'}");
        assertEquals("Activa Bluetooth y vuelve a pulsar Conectar.", status());
    }

    @Test public void readsAdr99FramesInPoundsAndSkipsNoise() throws Exception {
        connect("99", "lb");
        feed("0=05.21000");
        assertEquals(5.67, await("12.50").getDouble("kg"), 0.005);
        feed("=00.1000-");
        assertEquals(-0.45, await("-1.00").getDouble("kg"), 0.005);
    }

    @Test public void dropsAFrameWithABadCheck() throws Exception {
        connect("00", "kg");
        // Were the bad frame read, the five equal readings around it would not be in a row.
        feed(KG_12_40 + "\r\n" + KG_12_50 + KG_12_50 + BAD_CHECK + KG_12_50 + "??" + KG_12_50 + KG_12_50);
        await("\"stable\":true");
    }

    @Test public void reportsAFailedConnect() throws Exception {
        // Robolectric's socket fails connect() once it is closed.
        socket.close();
        pick("00", "kg");
        await("No se pudo conectar con la báscula.");
    }

    @Test public void reportsALostConnection() throws Exception {
        connect("00", "kg");
        shadowOf(socket).getInputStreamFeeder().close();
        await("Se perdió la conexión con la báscula.");
    }

    private Intent saveDialog() { return shadowOf(activity).getNextStartedActivityForResult().intent; }

    private ByteArrayOutputStream choose(Intent dialog, Uri destination) {
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        shadowOf(activity.getContentResolver()).registerOutputStream(destination, saved);
        shadowOf(activity).receiveResult(dialog, Activity.RESULT_OK, new Intent().setData(destination));
        return saved;
    }

    @Test public void exportsTheCsvAsUtf8() throws Exception {
        post("{'action':'csv','name':'pesajes-2026-12-15.csv','content':'Báscula,kg\\r\\n'}");
        Intent dialog = saveDialog();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, dialog.getAction());
        assertEquals("pesajes-2026-12-15.csv", dialog.getStringExtra(Intent.EXTRA_TITLE));
        ByteArrayOutputStream saved = choose(dialog, Uri.parse("content://docs/pesajes.csv"));
        assertArrayEquals("Báscula,kg\r\n".getBytes(StandardCharsets.UTF_8), saved.toByteArray());
        assertEquals("Archivo CSV guardado.", ShadowToast.getTextOfLatestToast());
    }

    @Test public void oneCsvWaitsAtATimeUntilItsDialogEnds() throws Exception {
        String csv = "{'action':'csv','name':'a.csv','content':'x'}";
        post(csv);
        Intent dialog = saveDialog();
        post(csv);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        shadowOf(activity).receiveResult(dialog, Activity.RESULT_CANCELED, null);
        post(csv);
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, saveDialog().getAction());
    }

    @Test public void savesAndSharesTheInstallationQr() throws Exception {
        post("{'action':'saveInstallationQr'}");
        Intent dialog = saveDialog();
        assertEquals("QR_Descargar_Tu_Bascula.png", dialog.getStringExtra(Intent.EXTRA_TITLE));
        Uri destination = Uri.parse("content://docs/qr.png");
        assertArrayEquals(packaged("assets/QR_Descargar_Tu_Bascula.png"), choose(dialog, destination).toByteArray());
        AlertDialog saved = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("QR guardado", shadowOf(saved).getTitle().toString());
        saved.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(destination, share.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class));
        assertEquals(destination, share.getClipData().getItemAt(0).getUri());
        assertTrue((share.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    private List<Uri[]> showFileChooser() {
        List<Uri[]> answers = new ArrayList<>();
        shadowOf(web).getWebChromeClient().onShowFileChooser(web, answers::add, new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return MODE_OPEN; }
            @Override public String[] getAcceptTypes() { return new String[] {"image/*"}; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"); }
        });
        return answers;
    }

    @Test public void answersAFileInputWithThePickedFile() {
        // Robolectric has no WebView provider; this one parses a picker's result as Chromium does for one file.
        Object statics = Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {WebViewFactoryProvider.Statics.class}, (proxy, method, args) ->
                        (int) args[0] == Activity.RESULT_OK ? new Uri[] {((Intent) args[1]).getData()} : null);
        Object provider = Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {WebViewFactoryProvider.class}, (proxy, method, args) -> statics);
        ReflectionHelpers.setStaticField(WebViewFactory.class, "sProviderInstance", provider);
        try {
            List<Uri[]> answers = showFileChooser();
            Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
            Uri picked = Uri.parse("content://docs/foto.png");
            shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(picked));
            assertArrayEquals(new Uri[] {picked}, answers.get(0));
        } finally {
            ReflectionHelpers.setStaticField(WebViewFactory.class, "sProviderInstance", null);
        }
    }

    @Test public void aSecondFileInputAnswersTheFirstWithNull() {
        List<Uri[]> first = showFileChooser();
        showFileChooser();
        assertEquals(Collections.singletonList(null), first);
    }

    @Test public void closingStopsTheScaleAnswersThePickerAndDestroysTheWebView() throws Exception {
        connect("00", "kg");
        List<Uri[]> answers = showFileChooser();
        controller.destroy();
        assertFalse(socket.isConnected());
        assertEquals(Collections.singletonList(null), answers);
        assertTrue(shadowOf(web).wasDestroyCalled());
    }
}
