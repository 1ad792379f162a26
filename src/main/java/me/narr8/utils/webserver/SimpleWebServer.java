/*
 * Runs an embedded NanoHTTPD server, bound to host and port, that serves files under rootDir. Each
 * request goes through serve, which logs it unless quiet is set and asks the single plugin set by
 * setDefaultPlugin whether it takes the URI. If it does, the plugin gets the headers, the file the
 * URI names under rootDir and a MIME type guessed from the extension. Until a plugin is set every
 * request gets a 404, so setDefaultPlugin has to run before clients call.
 */
package me.narr8.utils.webserver;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import fi.iki.elonen.NanoHTTPD;
import me.narr8.utils.Log;

/**
 * Local web server for the episode players: every request is handed to the default plugin, which
 * serves it from the episode's files; what the plugin does not take is answered with 404.
 */
public class SimpleWebServer extends NanoHTTPD {

    private static final String TAG = "NARR8_WS";

    /**
     * Keys are lower-case extensions without the dot, and getMimeType lower-cases the URI's
     * extension before the lookup.
     */
    private static final Map<String, String> MIME_TYPES = new HashMap<String, String>();
    static {
        MIME_TYPES.put("html", "text/html");
        MIME_TYPES.put("htm", "text/html");
        MIME_TYPES.put("js", "application/javascript");
        MIME_TYPES.put("css", "text/css");
        MIME_TYPES.put("json", "application/json");
        MIME_TYPES.put("xml", "text/xml");
        MIME_TYPES.put("txt", "text/plain");
        MIME_TYPES.put("png", "image/png");
        MIME_TYPES.put("jpg", "image/jpeg");
        MIME_TYPES.put("jpeg", "image/jpeg");
        MIME_TYPES.put("gif", "image/gif");
        MIME_TYPES.put("svg", "image/svg+xml");
        MIME_TYPES.put("mp3", "audio/mpeg");
        MIME_TYPES.put("ogg", "audio/ogg");
        MIME_TYPES.put("wav", "audio/wav");
        MIME_TYPES.put("m3u8", "application/vnd.apple.mpegurl");
        MIME_TYPES.put("mp4", "video/mp4");
        MIME_TYPES.put("ttf", "font/ttf");
        MIME_TYPES.put("woff", "font/woff");
    }
    /**
     * Used for extensions missing from the table and for URIs without a dot.
     */
    private static final String MIME_DEFAULT = "application/octet-stream";

    private final String host;
    private final int port;
    private final File rootDir;
    private final boolean quiet;
    /**
     * Replaced by each setDefaultPlugin call, and null means nothing is served.
     */
    private WebServerPlugin defaultPlugin = null;

    public SimpleWebServer(String host, int port, File rootDir, boolean quiet) {
        super(host, port);
        this.host = host;
        this.port = port;
        this.rootDir = rootDir;
        this.quiet = quiet;
    }

    /**
     * The plugin is initialised with the server's settings before it serves anything.
     */
    public void setDefaultPlugin(WebServerPlugin plugin) {
        // The plugin gets its settings as strings, so port 8080 arrives as "8080" and quiet as
        // "true" or "false". rootDir must not be null here.
        Map<String, String> options = new HashMap<String, String>();
        options.put("host", host);
        options.put("port", String.valueOf(port));
        options.put("root", rootDir.getAbsolutePath());
        options.put("quiet", String.valueOf(quiet));
        // The plugin is initialised before it is stored, so serve never reaches a plugin that
        // hasn't been set up.
        plugin.initialize(options);
        defaultPlugin = plugin;
    }

    @Override
    public Response serve(IHTTPSession session) {
        String uri = session.getUri();
        if (!quiet) {
            Log.d(TAG, session.getMethod() + " '" + uri + "'");
        }

        // Read once into a local, so the check and the call use the same plugin even if it is
        // replaced in between.
        WebServerPlugin plugin = defaultPlugin;
        if (plugin == null || !plugin.canServeUri(uri, rootDir)) {
            return new Response(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "Error 404, file not found.");
        }
        // The URI, which starts with a slash, is resolved as a path under rootDir.
        return plugin.serveFile(uri, session.getHeaders(), new File(rootDir, uri), getMimeType(uri));
    }

    private static String getMimeType(String uri) {
        // The last dot anywhere in the URI counts. "/a/b.PNG" gives image/png, while "/a.b/c"
        // gives the extension "b/c", which is not in the table, so the default type is used.
        int dot = uri.lastIndexOf('.');
        String mime = dot < 0 ? null : MIME_TYPES.get(uri.substring(dot + 1).toLowerCase());
        return mime == null ? MIME_DEFAULT : mime;
    }
}
