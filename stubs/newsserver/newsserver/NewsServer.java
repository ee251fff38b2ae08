package newsserver;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the news server that NewsClient asks for news (the app's own server is not
 * reachable here). It answers the news request ("c=pn2", sent as hex of the text XOR 0x56 in the
 * field "d") with the news items in a folder: one file per item, named by the item's id, holding
 * the date on the first line, the title on the second and the HTML body on the rest. The reply is
 * "0", the number of items, then id, date, title and body on a line each; another command gets "-1".
 * With the setting "newsServer" (a system property) set to its address, the app asks it.
 *
 * Start: java stubs/newsserver/newsserver/NewsServer.java FOLDER [PORT]   (port 8090 by default)
 */
public class NewsServer {
    private static final Charset CHARSET = Charset.forName("windows-1252");

    public static HttpServer start(File folder, int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), CHARSET);
            byte[] reply = (command(body).equals("pn2") ? news(folder) : "-1\n").getBytes(CHARSET);
            exchange.sendResponseHeaders(200, reply.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
            exchange.close();
        });
        server.start();
        return server;
    }

    /** The command "c" that leads the request; its text has no characters that encode to one hex digit. */
    private static String command(String body) {
        StringBuilder text = new StringBuilder();
        for (int i = 2; i + 2 <= body.length() && text.indexOf("&") < 0; i += 2) {
            text.append((char) (Integer.parseInt(body.substring(i, i + 2), 16) ^ 0x56));
        }
        String s = text.toString();
        return s.startsWith("c=") ? s.substring(2).replace("&", "") : "";
    }

    private static String news(File folder) throws IOException {
        File[] files = folder.listFiles(File::isFile);
        if (files == null) files = new File[0];
        Arrays.sort(files);
        StringBuilder out = new StringBuilder("0\n" + files.length + "\n");
        for (File file : files) {
            List<String> lines = Files.readAllLines(file.toPath(), CHARSET);
            String id = file.getName().replaceFirst("\\.[^.]*$", "");
            out.append(id).append('\n').append(lines.get(0)).append('\n').append(lines.get(1)).append('\n')
                    .append(String.join(" ", lines.subList(2, lines.size()))).append('\n');
        }
        return out.toString();
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 8090);
        System.out.println("Serving news from " + args[0] + " at http://127.0.0.1:" + server.getAddress().getPort() + "/pns/pns.php");
    }
}
