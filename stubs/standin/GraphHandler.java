/*
 * Answers me, me/albums and ALBUM/photos from files in the server root's facebook folder rather
 * than from real Facebook accounts.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Stand-in for the Facebook Graph API, at /graph/: me, me/albums and ALBUM/photos, answered from
 * the folder's facebook/ part: user.txt holds the user's name, each subfolder is an album and its
 * images are the album's photos. Every request needs an access_token.
 */
class GraphHandler implements HttpHandler {
    private final StandInServer server;

    GraphHandler(StandInServer server) {
        this.server = server;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring("/graph/".length()).replaceAll("/$", "");
        File folder = new File(server.root, "facebook");
        File album = new File(folder, path.replaceAll("/photos$", ""));
        // Any non-empty access_token is accepted here, unlike the Graph API, which rejects a token
        // that is invalid or expired.
        if (StandInServer.query(exchange).getOrDefault("access_token", "").isEmpty()) {
            error(exchange, 400, "An active access token must be used");
        } else if (path.equals("me")) {
            File user = new File(folder, "user.txt");
            if (!user.isFile())
                error(exchange, 404, "No user in " + folder);
            else
                StandInServer.sendJson(exchange, 200, "{\"name\":" + StandInServer.quote(firstLine(user)) + "}");
        } else if (path.equals("me/albums")) {
            File[] dirs = folder.listFiles(File::isDirectory);
            StringBuilder data = new StringBuilder();
            for (File dir : dirs == null ? new File[0] : sorted(dirs)) {
                File[] photos = images(dir);
                String date = StandInServer.quote(graphDate(dir.lastModified()));
                data.append(data.length() > 0 ? "," : "").append("{\"id\":").append(StandInServer.quote(dir.getName()))
                        .append(",\"name\":").append(StandInServer.quote(dir.getName()))
                        .append(",\"count\":").append(photos.length)
                        .append(",\"created_time\":").append(date).append(",\"updated_time\":").append(date);
                if (photos.length > 0)
                    data.append(",\"picture\":{\"data\":{\"url\":").append(StandInServer.quote(server.fileUrl(photos[0])))
                            .append("}}");
                data.append('}');
            }
            // All albums come back in one response with no paging cursors, and any limit parameter
            // is ignored, unlike the Graph API, which splits long lists into pages.
            StandInServer.sendJson(exchange, 200, "{\"data\":[" + data + "]}");
        } else if (path.endsWith("/photos") && !path.contains("..") && album.isDirectory()) {
            StringBuilder data = new StringBuilder();
            for (File photo : images(album))
                data.append(data.length() > 0 ? "," : "").append("{\"id\":").append(StandInServer.quote(photo.getName()))
                        .append(",\"source\":").append(StandInServer.quote(server.fileUrl(photo))).append('}');
            // Likewise, all of an album's photos come back at once, with no paging.
            StandInServer.sendJson(exchange, 200, "{\"data\":[" + data + "]}");
        } else {
            error(exchange, 404, "Unknown path " + path);
        }
    }

    private static void error(HttpExchange exchange, int code, String message) throws IOException {
        StandInServer.sendJson(exchange, code, "{\"error\":{\"message\":" + StandInServer.quote(message)
                + ",\"type\":\"" + (code == 400 ? "OAuthException" : "GraphMethodException") + "\"}}");
    }

    private static String graphDate(long time) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(time));
    }

    static String firstLine(File file) throws IOException {
        String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).trim();
        return text.split("\\R", 2)[0].trim();
    }

    static File[] sorted(File[] files) {
        Arrays.sort(files);
        return files;
    }

    /** The image files of a folder, by name. */
    static File[] images(File dir) {
        File[] files = dir.listFiles((d, name) -> name.toLowerCase(Locale.ROOT).matches(".*\\.(jpe?g|png|gif|webp|bmp)"));
        return files == null ? new File[0] : sorted(files);
    }
}
