package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Properties;

/**
 * Stand-in for the more-apps list service. GET /apps answers a JSON array with one object per
 * FOLDER/apps/PACKAGE.properties (keys name and text), in package order:
 * {"package", "name", "text", "icon"}; icon is the URL of PACKAGE.png beside it, when there is one.
 */
class AppsService implements HttpHandler {
    private final StandInServer server;

    AppsService(StandInServer server) {
        this.server = server;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        File[] files = new File(server.root, "apps").listFiles((dir, name) -> name.endsWith(".properties"));
        if (files == null)
            files = new File[0];
        Arrays.sort(files);
        StringBuilder json = new StringBuilder("[");
        for (File file : files) {
            Properties app = new Properties();
            try (Reader in = new InputStreamReader(Files.newInputStream(file.toPath()), StandardCharsets.UTF_8)) {
                app.load(in);
            }
            String pkg = file.getName().substring(0, file.getName().length() - ".properties".length());
            File icon = new File(file.getParentFile(), pkg + ".png");
            json.append(json.length() > 1 ? "," : "")
                    .append("{\"package\":").append(StandInServer.quote(pkg))
                    .append(",\"name\":").append(StandInServer.quote(app.getProperty("name", pkg)))
                    .append(",\"text\":").append(StandInServer.quote(app.getProperty("text", "")))
                    .append(icon.isFile() ? ",\"icon\":" + StandInServer.quote(server.fileUrl(icon)) : "")
                    .append('}');
        }
        StandInServer.sendJson(exchange, 200, json.append(']').toString());
    }
}
