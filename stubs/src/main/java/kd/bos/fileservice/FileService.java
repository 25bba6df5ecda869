// Stand-in for the platform's class: the attachment file store, files in memory by path.
package kd.bos.fileservice;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.io.IOUtils;

public class FileService {

    private final Map<String, byte[]> files = new ConcurrentHashMap<>();

    public String upload(FileItem item) {
        try {
            files.put(item.getPath(), IOUtils.toByteArray(item.getInputStream()));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return item.getPath();
    }

    public boolean exists(String path) {
        return files.containsKey(path);
    }

    public InputStream getInputStream(String path) {
        byte[] data = files.get(path);
        if (data == null) {
            throw new IllegalArgumentException("no file " + path);
        }
        return new ByteArrayInputStream(data);
    }

    public FileServiceExt getFileServiceExt() {
        return path -> path;
    }
}
