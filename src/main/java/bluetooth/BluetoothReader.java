package bluetooth;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Reads NMEA sentences from a Bluetooth GPS over the serial port profile on its own thread and
 * hands each line to the handler as message 1 with the line as obj. It ends when the link drops or
 * close() is called.
 */
public class BluetoothReader extends Thread {
    /**
     * The standard serial port profile UUID; the GPS must offer this service for connect() to
     * succeed.
     */
    private static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private final BluetoothDevice device;
    private final BluetoothAdapter adapter;
    private final Handler handler;
    /**
     * close() runs on other threads than run(); volatile lets them see the socket that run() made.
     */
    private volatile BluetoothSocket socket;

    /** The activity is the screen the reader was started for; the reader itself shows nothing. */
    public BluetoothReader(BluetoothDevice device, BluetoothAdapter adapter, Handler handler, Activity activity) {
        this.device = device;
        this.adapter = adapter;
        this.handler = handler;
    }

    @Override
    public void run() {
        try {
            socket = device.createRfcommSocketToServiceRecord(SERIAL_PORT);
            // Discovery slows the connection down.
            adapter.cancelDiscovery();
            // Blocks; a close() from another thread makes it throw, which ends the thread quietly.
            socket.connect();
            BufferedReader lines = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.US_ASCII));
            for (String line; (line = lines.readLine()) != null; ) {
                handler.obtainMessage(1, line.trim()).sendToTarget();
            }
        } catch (IOException | SecurityException e) {
            // the link is gone or was closed
        } finally {
            // Runs on every exit, so a failed connect or a dropped link never leaves the socket
            // open; a second close() is harmless.
            close();
        }
    }

    public void close() {
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (IOException e) {
            // already closed
        }
    }
}
