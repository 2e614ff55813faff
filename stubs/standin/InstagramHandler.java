package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;

/**
 * Stand-in for the Instagram API, at /instagram/: v1/users/self and v1/users/self/media/recent,
 * answered from the folder's instagram/ part: user.txt holds the username and its images are the
 * user's photos. Every request needs an access_token.
 */
class InstagramHandler implements HttpHandler {
    private final StandInServer server;

    InstagramHandler(StandInServer server) {
        this.server = server;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring("/instagram/".length()).replaceAll("/$", "");
        File folder = new File(server.root, "instagram");
        File user = new File(folder, "user.txt");
        if (StandInServer.query(exchange).getOrDefault("access_token", "").isEmpty()) {
            error(exchange, 400, "OAuthParameterException", "Missing access_token");
        } else if (path.equals("v1/users/self")) {
            if (!user.isFile())
                error(exchange, 404, "APINotFoundError", "No user in " + folder);
            else
                StandInServer.sendJson(exchange, 200, "{\"data\":{\"id\":\"self\",\"username\":"
                        + StandInServer.quote(GraphHandler.firstLine(user)) + "}}");
        } else if (path.equals("v1/users/self/media/recent")) {
            StringBuilder data = new StringBuilder();
            for (File photo : GraphHandler.images(folder))
                data.append(data.length() > 0 ? "," : "").append("{\"id\":").append(StandInServer.quote(photo.getName()))
                        .append(",\"type\":\"image\",\"created_time\":\"").append(photo.lastModified() / 1000)
                        .append("\",\"images\":{\"standard_resolution\":{\"url\":")
                        .append(StandInServer.quote(server.fileUrl(photo))).append("}}}");
            StandInServer.sendJson(exchange, 200, "{\"data\":[" + data + "]}");
        } else {
            error(exchange, 404, "APINotFoundError", "Unknown path " + path);
        }
    }

    private static void error(HttpExchange exchange, int code, String type, String message) throws IOException {
        StandInServer.sendJson(exchange, code, "{\"meta\":{\"code\":" + code + ",\"error_type\":\"" + type
                + "\",\"error_message\":" + StandInServer.quote(message) + "}}");
    }
}
