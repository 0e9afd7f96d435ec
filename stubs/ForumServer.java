// Forum stand-in: a plain replacement for the game's forum server, so the game's forum view can be
// run and tested on this machine. Not the real server. Run: java stubs/ForumServer.java PORT
//
// Pages answer in the form BbsPageView parses: one leading character, "N#", then N rows each
// ending in \u0007, a row's link written as text<link=...>. Posts are kept in memory.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ForumServer {
    private static final List<String> posts = new ArrayList<>();

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> answer(exchange, port));
        server.start();
        System.out.println("forum stand-in on http://127.0.0.1:" + port + "/");
    }

    private static void answer(HttpExchange exchange, int port) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        String path = exchange.getRequestURI().getPath();
        List<String> rows = new ArrayList<>();
        if (path.endsWith("/board")) {
            synchronized (posts) {
                if (query.containsKey("txt")) posts.add(query.get("uid") + ": " + query.get("txt"));
                rows.add("留言板 (" + posts.size() + ")");
                rows.add("[发表留言]<link=1#board?b=1>");
                // A post's own text must not end its row or open a link.
                for (String post : posts) rows.add(post.replace('\u0007', ' ').replace('<', '＜'));
            }
            rows.add("[论坛首页]<link=index>");
            rows.add("[返回上页]<link=8#>");
        } else {
            rows.add("欢迎来到论坛，" + query.get("uid") + "号玩家。在留言板上留言，或者领取新的技能。");
            rows.add("[留言板]<link=board?b=1>");
            rows.add("[刷新]<link=0#>");
            rows.add("[领取技能8]<link=6#8>");
            rows.add("[官方网站]<link=7#http://127.0.0.1:" + port + "/index>");
            rows.add("[返回上页]<link=8#>");
        }
        rows.add("[返回游戏]<link=9#>");
        StringBuilder page = new StringBuilder("~").append(rows.size()).append('#');
        for (String row : rows) page.append(row).append('\u0007');
        byte[] body = page.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
