// Stand-in for the ad service (it can't be reached here): verify.php, request.php and adstats.php
// on 127.0.0.1, answering {"success": ..., "contents": ...} from the POST form and its own counts.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONObject;

public class AdService {
    /** Milliseconds that a server waits after an ad before it gets the next one. */
    private static final long COOL_DOWN = 90 * 1000;
    private static final String[] ADS = {
            "&eNew parkour maps every week! &bhttp://example.com/parkour",
            "&aEnter the build contest today. &9http://example.com/contest",
            "&6Vote for us and win a pet! &bhttp://example.com/vote",
    };

    /** Publisher IDs; a server's number is its place here, counted from 1. */
    private final List<String> ids;
    private final int[] adsShown;
    private final long[] playersReached, lastAd;

    private AdService(List<String> ids) {
        this.ids = ids;
        adsShown = new int[ids.size()];
        playersReached = new long[ids.size()];
        lastAd = new long[ids.size()];
    }

    /** Usage: AdService PORT PUBLISHER-ID... */
    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), Arrays.copyOfRange(args, 1, args.length));
        System.out.println("Ad service stand-in on http://127.0.0.1:" + args[0]);
    }

    public static HttpServer start(int port, String... ids) throws IOException {
        AdService service = new AdService(Arrays.asList(ids));
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/publisher/", service::handle);
        server.start();
        return server;
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        String body = new BufferedReader(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)).readLine();
        for (String pair : body == null ? new String[0] : body.split("&")) {
            String[] param = pair.split("=", 2);
            form.put(URLDecoder.decode(param[0], "UTF-8"), URLDecoder.decode(param[1], "UTF-8"));
        }

        String path = exchange.getRequestURI().getPath();
        JSONObject reply = path.endsWith("/verify.php") ? verify(form.get("serverid")) : serve(path, form);
        if (reply == null) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] bytes = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private JSONObject verify(String publisherId) {
        int number = ids.indexOf(publisherId) + 1;
        return number > 0 ? answer(true, String.valueOf(number)) : answer(false, "Unknown server ID.");
    }

    /** request.php and adstats.php, for the server number in "serverid". */
    private JSONObject serve(String path, Map<String, String> form) {
        int i;
        try {
            i = Integer.parseInt(form.get("serverid")) - 1;
        } catch (NumberFormatException ex) {
            i = -1;
        }
        if (i < 0 || i >= ids.size())
            return answer(false, "-1");
        if (path.endsWith("/adstats.php"))
            return answer(true, String.format("Ads shown: %d | Players reached: %d", adsShown[i], playersReached[i]));
        if (!path.endsWith("/request.php"))
            return null;

        int players = Integer.parseInt(form.get("players"));
        long wait = lastAd[i] + COOL_DOWN - System.currentTimeMillis();
        if (players < 1)
            return answer(false, "No players to show an ad to.");
        if (wait > 0)
            return answer(false, String.format("The next ad will be in %d seconds.", (wait + 999) / 1000));
        String ad = ADS[adsShown[i] % ADS.length];
        adsShown[i]++;
        playersReached[i] += players;
        lastAd[i] = System.currentTimeMillis();
        return answer(true, ad);
    }

    private static JSONObject answer(boolean success, String contents) {
        return new JSONObject().put("success", success).put("contents", contents);
    }
}
