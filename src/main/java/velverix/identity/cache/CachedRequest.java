/*
 * Holds one attribution request's version, URL and body, either built in memory or parsed back
 * from a file's characters. It also keeps the cache file name that AttributionManager passes to
 * RequestCache to delete it.
 */
package velverix.identity.cache;

/**
 * An attribution request kept on disk until it can be sent: the SDK version that made it, the URL
 * and the POST body. RequestCache writes it as three lines, "version=", "url=" and "data=".
 */
public class CachedRequest {

    private String version;
    private String url;
    private String data;
    private String fileName;

    /**
     * Arguments come in the order url, data, version, unlike the line order in the file. fileName
     * stays null until setFileName is called.
     */
    public CachedRequest(String url, String data, String version) {
        this.url = url;
        this.data = data;
        this.version = version;
    }

    /** Parses the file contents RequestCache read; the zeros that pad the buffer are ignored. */
    public CachedRequest(char[] chars) {
        // Lines are matched by prefix: a later line wins over an earlier one with the same prefix,
        // unknown lines are skipped, and a missing line leaves its field null. A value containing
        // a newline keeps only the part before it.
        for (String line : new String(chars).split("\n")) {
            if (line.startsWith("version=")) {
                version = line.substring("version=".length());
            } else if (line.startsWith("url=")) {
                url = line.substring("url=".length());
            } else if (line.startsWith("data=")) {
                data = line.substring("data=".length());
            }
        }
    }

    public String getVersion() {
        return version;
    }

    public String getUrl() {
        return url;
    }

    public String getData() {
        return data;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }
}
