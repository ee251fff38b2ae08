package nmeadevice;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for an NMEA-0183 device on the boat's network (a GPS, AIS receiver or instrument
 * multiplexer with a TCP server and a UDP sender). It plays the lines of a text file, one every
 * INTERVAL milliseconds and from the top again at the end: to each client of its TCP server on
 * 127.0.0.1:TCP_PORT, and as one UDP datagram each to 127.0.0.1:UDP_PORT. A TCP connection of the
 * app points at 127.0.0.1 and TCP_PORT, a UDP connection listens on UDP_PORT.
 *
 * Start: java stubs/nmeadevice/NmeaDevice.java FILE [TCP_PORT [UDP_PORT [INTERVAL]]]
 *        (10110, 10110 and 1000 by default)
 */
public class NmeaDevice implements Closeable {
    private final List<String> lines;
    private final ServerSocket server;
    private final DatagramSocket sender = new DatagramSocket();
    private final int udpPort;
    private final long interval;
    private final List<Socket> clients = new CopyOnWriteArrayList<>();
    private volatile boolean running = true;

    public NmeaDevice(File file, int tcpPort, int udpPort, long interval) throws IOException {
        lines = Files.readAllLines(file.toPath(), StandardCharsets.US_ASCII);
        server = new ServerSocket(tcpPort, 5, InetAddress.getLoopbackAddress());
        this.udpPort = udpPort;
        this.interval = interval;
        new Thread(this::accept, "nmea-accept").start();
        new Thread(this::play, "nmea-play").start();
    }

    public int getTcpPort() {
        return server.getLocalPort();
    }

    private void accept() {
        while (running) {
            try {
                clients.add(server.accept());
            } catch (IOException e) {
                // closed
            }
        }
    }

    private void play() {
        for (int i = 0; running; i = (i + 1) % lines.size()) {
            byte[] line = (lines.get(i) + "\r\n").getBytes(StandardCharsets.US_ASCII);
            for (Socket client : clients) {
                try {
                    OutputStream out = client.getOutputStream();
                    out.write(line);
                    out.flush();
                } catch (IOException e) {
                    clients.remove(client);
                }
            }
            try {
                sender.send(new DatagramPacket(line, line.length, InetAddress.getLoopbackAddress(), udpPort));
                Thread.sleep(interval);
            } catch (IOException | InterruptedException e) {
                // the next line is tried
            }
        }
    }

    @Override
    public void close() throws IOException {
        running = false;
        server.close();
        sender.close();
        for (Socket client : clients) {
            client.close();
        }
    }

    public static void main(String[] args) throws IOException {
        int tcpPort = args.length > 1 ? Integer.parseInt(args[1]) : 10110;
        int udpPort = args.length > 2 ? Integer.parseInt(args[2]) : 10110;
        NmeaDevice device = new NmeaDevice(new File(args[0]), tcpPort, udpPort, args.length > 3 ? Long.parseLong(args[3]) : 1000);
        System.out.println("Playing " + args[0] + " on tcp://127.0.0.1:" + device.getTcpPort() + " and udp://127.0.0.1:" + udpPort);
    }
}
