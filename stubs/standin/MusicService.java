package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the music catalogue that the music picker searches. Its tracks are the audio files
 * in FOLDER/music/GENRE/, one subfolder a genre; a file named "Artist - Title.mp3" gives the artist
 * and title, and an image of the same name beside it is the cover.
 *
 * GET /music/search?genre=G&page=P[&q=TEXT][&artist=TEXT]: {"tracks":[{name, artist, album, cover,
 * url, link}], "page", "pages"}, PAGE_SIZE a page, pages counted from 1 (0 is the first too);
 * an unknown genre answers 404 {"error"}. GET /music/track?path=G/FILE: the track's page.
 */
class MusicService implements HttpHandler {
    static final int PAGE_SIZE = 20;
    static final List<String> AUDIO = Arrays.asList("mp3", "m4a", "aac", "ogg", "wav", "flac");
    final StandInServer server;

    MusicService(StandInServer server) {
        this.server = server;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Map<String, String> params = StandInServer.query(exchange);
        String path = exchange.getRequestURI().getPath();
        if (path.equals("/music/search"))
            search(exchange, params);
        else if (path.equals("/music/track") && params.containsKey("path")
                && !params.get("path").contains("..") && new File(server.root, "music/" + params.get("path")).isFile()) {
            String name = new File(params.get("path")).getName();
            String html = "<html><body><h1>" + name.replace("<", "&lt;") + "</h1><a href=\""
                    + url("/files/music/", params.get("path")) + "\">listen</a></body></html>";
            StandInServer.send(exchange, 200, "text/html", html.getBytes(StandardCharsets.UTF_8));
        } else
            StandInServer.sendJson(exchange, 404, "{\"error\":\"not found\"}");
    }

    void search(HttpExchange exchange, Map<String, String> params) throws IOException {
        String genre = params.getOrDefault("genre", "");
        File folder = new File(server.root, "music/" + genre);
        if (genre.isEmpty() || genre.contains("..") || genre.contains("/") || !folder.isDirectory()) {
            StandInServer.sendJson(exchange, 404, "{\"error\":" + StandInServer.quote("Unknown genre: " + genre) + "}");
            return;
        }
        String q = params.getOrDefault("q", "").toLowerCase(), artistQuery = params.getOrDefault("artist", "").toLowerCase();
        List<String> tracks = new ArrayList<>();
        File[] files = folder.listFiles();
        Arrays.sort(files);
        for (File file : files) {
            String name = file.getName();
            int dot = name.lastIndexOf('.');
            if (dot < 0 || !AUDIO.contains(name.substring(dot + 1).toLowerCase()))
                continue;
            String base = name.substring(0, dot), artist = "", title = base;
            int dash = base.indexOf(" - ");
            if (dash >= 0) {
                artist = base.substring(0, dash);
                title = base.substring(dash + 3);
            }
            if (!title.toLowerCase().contains(q) || !artist.toLowerCase().contains(artistQuery))
                continue;
            String cover = "";
            for (String ext : new String[] { ".jpg", ".png" })
                if (new File(folder, base + ext).isFile())
                    cover = url("/files/music/", genre + "/" + base + ext);
            tracks.add("{\"name\":" + StandInServer.quote(title) + ",\"artist\":" + StandInServer.quote(artist)
                    + ",\"album\":\"\",\"cover\":" + StandInServer.quote(cover) + ",\"url\":"
                    + StandInServer.quote(url("/files/music/", genre + "/" + name)) + ",\"link\":"
                    + StandInServer.quote(server.getBaseUrl() + "/music/track?path="
                            + URLEncoder.encode(genre + "/" + name, StandardCharsets.UTF_8)) + "}");
        }
        int page = Math.max(1, Integer.parseInt(params.getOrDefault("page", "1")));
        int pages = (tracks.size() + PAGE_SIZE - 1) / PAGE_SIZE;
        List<String> shown = tracks.subList(Math.min(tracks.size(), (page - 1) * PAGE_SIZE),
                Math.min(tracks.size(), page * PAGE_SIZE));
        StandInServer.sendJson(exchange, 200,
                "{\"tracks\":[" + String.join(",", shown) + "],\"page\":" + page + ",\"pages\":" + pages + "}");
    }

    /** A URL of this server: the prefix, then the path with each part escaped. */
    String url(String prefix, String path) {
        StringBuilder sb = new StringBuilder(server.getBaseUrl() + prefix);
        for (String part : path.split("/"))
            sb.append(URLEncoder.encode(part, StandardCharsets.UTF_8).replace("+", "%20")).append('/');
        return sb.substring(0, sb.length() - 1);
    }
}
