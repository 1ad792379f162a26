/*
 * Plugin contract: initialize with string options, report whether it handles a path and file, then
 * build the NanoHTTPD response for it.
 */
package me.narr8.utils.webserver;

import fi.iki.elonen.NanoHTTPD;
import java.io.File;
import java.util.Map;

public interface WebServerPlugin {
    void initialize(final Map<String, String> args);
    boolean canServeUri(final String realPath, final File f);
    NanoHTTPD.Response serveFile(final String realPath, final Map<String, String> headers,
                                 final File fileToServe, final String mimeType);
}
