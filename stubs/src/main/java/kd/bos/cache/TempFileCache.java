// Stand-in for the platform's class: the temp file cache, files in memory by url.
package kd.bos.cache;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class TempFileCache {

    private final Map<String, byte[]> files = new ConcurrentHashMap<>();

    /** The host's part (the upload control's): puts a file in and gives its url. */
    public String saveAsUrl(String name, byte[] data) {
        String url = "tempfile/" + UUID.randomUUID() + "/" + name;
        files.put(url, data.clone());
        return url;
    }

    public boolean exists(String url) {
        return files.containsKey(url);
    }

    public InputStream getInputStream(String url) {
        byte[] data = files.get(url);
        if (data == null) {
            throw new IllegalArgumentException("no temp file " + url);
        }
        return new ByteArrayInputStream(data);
    }
}
