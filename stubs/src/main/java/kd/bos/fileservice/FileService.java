// Stand-in for the kd.bos host platform: a file store (in memory here), files kept by path.
package kd.bos.fileservice;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FileService {

    private final Map<String, byte[]> files = new ConcurrentHashMap<>();

    // Stores the item's content under its path and returns that path.
    public String upload(FileItem item) {
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        try (InputStream in = item.getInputStream()) {
            if (in != null) {
                byte[] buffer = new byte[8192];
                for (int n = in.read(buffer); n >= 0; n = in.read(buffer)) {
                    content.write(buffer, 0, n);
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        files.put(item.getPath(), content.toByteArray());
        return item.getPath();
    }

    public void delete(String path) {
        if (path != null) {
            files.remove(path);
        }
    }
}
