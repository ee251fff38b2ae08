package weatherserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the weather download servers that app.weather.Downloader asks (the forecast script
 * grib.php, the GRIB file servers and the chart plotter's file folders, not reachable here). It
 * serves the files of a folder by their paths (GET /ugrib/wind.grb gives FOLDER/ugrib/wind.grb) and
 * answers the script's requests (POST, field "d": hex of the query XOR 0x56) from that folder:
 * <ul>
 * <li>c=rf (UGRIB): the path of the first file in ugrib/;</li>
 * <li>c=rf2, id=10 or 30 (NOAA weather or waves): the addresses of the files in noaa/ or noaawaves/;</li>
 * <li>c=rf2, id=38, 39, 43, 44 (BSH currents): the names after the region's prefix (no, db, ba, wb)
 * of the files in grib/bsh/;</li>
 * <li>c=rf2, id=24 (Kustfijn): the path of the first .sbf file in grib/kustfijn/;</li>
 * <li>c=rs3 (Yr.no): a record per file CODE.grb in yrno/ (11 Northern, 12 Central Europe) with its address.</li>
 * </ul>
 * A reply starts with 0 and a count; another command gets -1. With the setting "weatherServer" (a
 * system property) set to its address, Downloader connects here in place of each fixed address.
 *
 * Start: java stubs/weatherserver/weatherserver/WeatherServer.java FOLDER [PORT]   (port 8091 by default)
 */
public class WeatherServer {
    /** The fields of the last script request, for a test to read. */
    public static volatile Map<String, String> lastQuery;

    public static HttpServer start(File folder, int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            byte[] reply;
            int status = 200;
            if (exchange.getRequestMethod().equals("POST")) {
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.US_ASCII);
                lastQuery = query(body);
                reply = answer(folder, lastQuery, "http://" + exchange.getRequestHeaders().getFirst("Host"))
                        .getBytes(StandardCharsets.US_ASCII);
            } else {
                File file = new File(folder, exchange.getRequestURI().getPath());
                reply = file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0];
                status = file.isFile() ? 200 : 404;
            }
            send(exchange, status, reply);
        });
        server.start();
        return server;
    }

    private static void send(HttpExchange exchange, int status, byte[] reply) throws IOException {
        exchange.sendResponseHeaders(status, reply.length == 0 ? -1 : reply.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply);
        }
        exchange.close();
    }

    /** The fields of the query in "d=<hex>": two hex digits per character, XOR 0x56. */
    static Map<String, String> query(String body) {
        StringBuilder text = new StringBuilder();
        for (int i = 2; i + 2 <= body.length(); i += 2) {
            text.append((char) (Integer.parseInt(body.substring(i, i + 2), 16) ^ 0x56));
        }
        Map<String, String> fields = new HashMap<>();
        for (String pair : text.toString().split("&")) {
            String[] kv = pair.split("=", 2);
            fields.put(kv[0], kv.length > 1 ? kv[1] : "");
        }
        return fields;
    }

    private static String[] files(File folder, String dir) {
        String[] names = new File(folder, dir).list((d, name) -> new File(d, name).isFile());
        if (names == null) return new String[0];
        Arrays.sort(names);
        return names;
    }

    static String answer(File folder, Map<String, String> q, String self) {
        String c = q.getOrDefault("c", ""), id = q.getOrDefault("id", "");
        StringBuilder out = new StringBuilder("0\n");
        if (c.equals("rf")) {
            String[] names = files(folder, "ugrib");
            return names.length == 0 ? "-1\n" : out.append("ugrib/").append(names[0]).append('\n').toString();
        }
        if (c.equals("rf2") && (id.equals("10") || id.equals("30"))) {
            String dir = id.equals("10") ? "noaa" : "noaawaves";
            String[] names = files(folder, dir);
            out.append(names.length).append('\n');
            for (String name : names) out.append(self).append('/').append(dir).append('/').append(name).append('\n');
            return out.toString();
        }
        String prefix = Map.of("38", "no", "39", "db", "43", "ba", "44", "wb").get(id);
        if (c.equals("rf2") && prefix != null) {
            String[] names = Arrays.stream(files(folder, "grib/bsh")).filter(n -> n.startsWith(prefix)).toArray(String[]::new);
            out.append(names.length).append('\n');
            for (String name : names) out.append(name.substring(prefix.length())).append('\n');
            return out.toString();
        }
        if (c.equals("rf2") && id.equals("24")) {
            String[] names = Arrays.stream(files(folder, "grib/kustfijn")).filter(n -> n.contains(".sbf")).toArray(String[]::new);
            return out.append(names.length).append('\n').append(names.length == 0 ? "" : "kustfijn/" + names[0] + "\n").toString();
        }
        if (c.equals("rs3")) {
            String[] names = files(folder, "yrno");
            out.append(names.length).append('\n');
            for (String name : names) {
                // A record of 15 lines: the day-region code, four lines, the file's address, nine lines.
                out.append(name.replaceFirst("\\..*", "")).append("\n-\n-\n-\n-\n")
                        .append(self).append("/yrno/").append(name).append('\n').append("-\n".repeat(9));
            }
            return out.append("-\n-\n-\n").toString();
        }
        return "-1\n";
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 8091;
        start(new File(args[0]), port);
        System.out.println("Weather stand-in on http://127.0.0.1:" + port + "/ serving " + args[0]);
    }
}
