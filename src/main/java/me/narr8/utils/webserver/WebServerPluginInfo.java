/*
 * Lists supported MIME types and their index files, and supplies plugins by name.
 */
package me.narr8.utils.webserver;

public interface WebServerPluginInfo {
    String[] getMimeTypes();
    String[] getIndexFilesForMimeType(final String mimeType);
    WebServerPlugin getWebServerPlugin(final String pluginName);
}
