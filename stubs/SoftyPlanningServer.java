// Stand-in for the SoftyPlanning server that QrcodePresence calls, which cannot be had here.
// ReqTraitementPointage appends each punch as one line to the punch file; ReqGetData stands in
// for the licence server and always refuses: it answers an empty result, with no ClientId.
// Start: java stubs/SoftyPlanningServer.java <punch file>   (listens on 127.0.0.1:5051)
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

public class SoftyPlanningServer {
    public static void main(String[] args) throws IOException {
        Path punchFile = Path.of(args[0]);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 5051), 0);
        server.createContext("/SoftyPlanning/ReqTraitementPointage", exchange -> {
            Map<String, String> params = new LinkedHashMap<>();
            for (String pair : Objects.toString(exchange.getRequestURI().getRawQuery(), "").split("&")) {
                String[] keyValue = pair.split("=", 2);
                params.put(keyValue[0], URLDecoder.decode(keyValue.length > 1 ? keyValue[1] : "", StandardCharsets.UTF_8));
            }
            if (params.getOrDefault("client", "").isEmpty() || params.getOrDefault("terminal", "").isEmpty()
                    || params.getOrDefault("badge", "").isEmpty()) {
                answer(exchange, 400, "");
                return;
            }
            StringBuilder line = new StringBuilder();
            params.forEach((key, value) -> line.append(key).append('=').append(value).append(' '));
            Files.writeString(punchFile, line.toString().trim() + "\n", StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            answer(exchange, 200, "OK");
        });
        server.createContext("/SoftyPlanning/ReqGetData", exchange -> answer(exchange, 200, "[]"));
        server.start();
    }

    static void answer(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
