package chart.label;

import android.content.Context;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import app.core.DrawableResources;

/**
 * A network NMEA source: TCP (type 2, a server at host:port that the app connects to), UDP (type 4,
 * datagrams that arrive at the port on this device) or extended (type 5, stored only). open() makes
 * the socket and gives a Reader of its sentences; close() closes the socket.
 */
public class BaseSymbol extends BaseLabel {
	private final String host;
	private final int port;
	private int timeout;
	private Closeable socket;

	public BaseSymbol(String name, int type, String host, int port) {
		// Every network source gets the same icon, whatever its type.
		super(type, DrawableResources.connTypeTwoIcon);
		this.code = name;
		this.host = host;
		this.port = port;
	}

	public BaseSymbol(String name, int type, int port) {
		// UDP needs no host; getCode then gives for example ":10110".
		this(name, type, "", port);
	}

	public BaseSymbol(String name, int type, String host) {
		this(name, type, host, 0);
	}

	public String getHost() {
		return host;
	}

	public int getPort() {
		return port;
	}

	@Override
	public String getCode() {
		return host + ":" + port;
	}

	/** Milliseconds for connecting and for each read; 0 waits for ever. */
	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	public Reader open(Context context) throws IOException {
		if (getType() == 4) {
			// Made unbound so that address reuse is set before bind; set after binding, its effect
			// is undefined.
			DatagramSocket datagrams = new DatagramSocket(null);
			socket = datagrams;
			datagrams.setReuseAddress(true);
			// With a timeout, receive throws SocketTimeoutException, an IOException, when no
			// datagram comes in time.
			datagrams.setSoTimeout(timeout);
			// Listens on the port on every local address; the host plays no part for UDP.
			datagrams.bind(new InetSocketAddress(port));
			return new Reader(null, datagrams);
		}
		Socket tcp = new Socket();
		// Kept before connecting so close() from another thread can abort a connect that blocks.
		socket = tcp;
		tcp.connect(new InetSocketAddress(host, port), timeout);
		tcp.setSoTimeout(timeout);
		return new Reader(new BufferedReader(new InputStreamReader(tcp.getInputStream(), StandardCharsets.US_ASCII)), null);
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

	/**
	 * The sentences of an open source: a line of the TCP stream, or the text of one UDP datagram
	 * (which may hold several sentences).
	 */
	public static class Reader {
		private final BufferedReader lines;
		private final DatagramSocket datagrams;

		Reader(BufferedReader lines, DatagramSocket datagrams) {
			this.lines = lines;
			this.datagrams = datagrams;
		}

		/** Blocks until text arrives; null when the TCP stream has ended. */
		public String readLine() throws IOException {
			if (lines != null) {
				return lines.readLine();
			}
			// A datagram longer than 2048 bytes is cut to that length.
			DatagramPacket packet = new DatagramPacket(new byte[2048], 2048);
			datagrams.receive(packet);
			// trim drops the final line break; breaks between sentences inside the datagram stay.
			return new String(packet.getData(), 0, packet.getLength(), StandardCharsets.US_ASCII).trim();
		}

		public void close() {
			try {
				if (lines != null) {
					// Closing the stream also closes the TCP socket.
					lines.close();
				} else {
					datagrams.close();
				}
			} catch (IOException e) {
				// already closed
			}
		}
	}
}
