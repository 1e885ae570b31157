/*
 * Reads weights from a Bluetooth serial scale indicator on its own thread and reports each one,
 * with a status line, to a Listener. run() opens an RFCOMM socket and feeds every received byte to
 * accept(), which collects one frame and decodes it in the adr00 layout or the '=' layout chosen
 * at construction. cancel() may come from another thread: it sets the volatile flag and closes the
 * shared socket, which ends a blocked connect or read and silences every later report.
 */
package xyz.solrivo.tubascula;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

final class ScaleConnection extends Thread {
    interface Listener {
        void onUpdate(String status, String device, String raw, Double kg, boolean stable);
    }

    // Serial Port Profile, which the indicator's Bluetooth module speaks.
    private static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private static final double KG_PER_LB = 0.45359237;
    /**
     * The fifth identical reading in a row is the first one reported as stable.
     */
    private static final int STABLE_FRAMES = 5;
    private static final byte STX = 0x02, ETX = 0x03;

    private final BluetoothAdapter adapter;
    private final BluetoothDevice device;
    private final String name;
    private final boolean adr00;
    private final boolean pounds;
    private final Listener listener;
    private final byte[] frame = new byte[12];
    /**
     * -1 while waiting for a start byte, otherwise how many bytes of the current frame are
     * collected.
     */
    private int length = -1;
    /**
     * Frames that fail to decode change neither this nor repeats, so noise between two equal
     * readings keeps their run going.
     */
    private String lastRaw;
    private int repeats;
    private volatile BluetoothSocket socket;
    private volatile boolean cancelled;

    ScaleConnection(BluetoothAdapter adapter, BluetoothDevice device, String name, boolean adr00, boolean pounds,
            Listener listener) {
        this.adapter = adapter;
        this.device = device;
        this.name = name;
        this.adr00 = adr00;
        this.pounds = pounds;
        this.listener = listener;
    }

    @Override public void run() {
        report("Conectando con " + name + "…", "", null, false);
        try {
            // An ongoing discovery slows the connection down.
            adapter.cancelDiscovery();
            socket = device.createRfcommSocketToServiceRecord(SERIAL_PORT);
            // A cancel that came before the socket existed could not close it.
            if (cancelled) { close(); return; }
            socket.connect();
        } catch (IOException | SecurityException failed) {
            close();
            report("No se pudo conectar con la báscula.", "", null, false);
            return;
        }
        report("Báscula conectada. Esperando peso…", "", null, false);
        try {
            InputStream input = socket.getInputStream();
            byte[] chunk = new byte[256];
            int read;
            while (!cancelled && (read = input.read(chunk)) != -1) {
                for (int i = 0; i < read && !cancelled; i++) accept(chunk[i]);
            }
        } catch (IOException lost) {
            // Reported below, unless it was a cancel.
        }
        // Reached on end of stream, a lost link or a cancel; report() drops the message after a
        // cancel.
        close();
        report("Se perdió la conexión con la báscula.", "", null, false);
    }

    void cancel() {
        cancelled = true;
        close();
    }

    private void close() {
        BluetoothSocket open = socket;
        try { if (open != null) open.close(); } catch (IOException ignored) { }
    }

    private void accept(byte value) {
        // A start byte never appears inside a frame, so it always begins a new one; bytes before it are skipped.
        if (value == (adr00 ? STX : (byte) '=')) length = 0;
        if (length < 0) return;
        frame[length++] = value;
        // adr00 frames are 12 bytes and the others 9; a full frame is decoded, and the bytes after
        // it wait for a new start byte.
        if (length < (adr00 ? 12 : 9)) return;
        length = -1;
        String text = adr00 ? adr00Weight() : adr99Weight();
        if (text == null) return;
        try {
            BigDecimal weight = new BigDecimal(text);
            // Drops the plus sign and leading zeros but keeps the scale: +0012.50 becomes 12.50,
            // which is the string that repeats compare.
            String raw = weight.toPlainString();
            repeats = raw.equals(lastRaw) ? repeats + 1 : 1;
            lastRaw = raw;
            double kg = pounds ? weight.doubleValue() * KG_PER_LB : weight.doubleValue();
            report("Báscula conectada.", raw, kg, repeats >= STABLE_FRAMES);
        } catch (NumberFormatException unreadable) {
            // A frame that does not parse is skipped and the stream goes on.
        }
    }

    // STX, sign, six digits, decimals, XOR of sign to decimals in two hex digits, ETX.
    private String adr00Weight() {
        String body = new String(frame, 1, 8, StandardCharsets.US_ASCII);
        if (frame[11] != ETX || !body.matches("[+-][0-9]{6}[0-4]")) return null;
        int check = 0;
        // XOR of the sign, digits and decimals byte; for +0012502 it is 0x1F, so the frame must
        // carry 1F.
        for (int i = 1; i <= 8; i++) check ^= frame[i];
        String hex = new String(frame, 9, 2, StandardCharsets.US_ASCII);
        if (!String.format("%02X", check).equals(hex)) return null;
        int decimals = body.charAt(7) - '0';
        String digits = body.substring(1, 7);
        // Digits 001250 with 2 decimals give +0012 and .50, so +0012.50; with 0 decimals all six
        // digits stay and no point is added.
        return body.charAt(0) + digits.substring(0, 6 - decimals)
                + (decimals == 0 ? "" : "." + digits.substring(6 - decimals));
    }

    // "=", the display lowest character first, then the sign ("-" or "0"): reversed it reads as the weight.
    private String adr99Weight() {
        String body = new String(frame, 1, 8, StandardCharsets.US_ASCII);
        if (!body.matches("[0-9.]{7}[0-]")) return null;
        // Reversal turns 05.21000 into 00012.50 and 00.1000- into -0001.00.
        return new StringBuilder(body).reverse().toString();
    }

    private void report(String status, String raw, Double kg, boolean stable) {
        // After a cancel the caller hears nothing more.
        if (!cancelled) listener.onUpdate(status, name, raw, kg, stable);
    }
}
