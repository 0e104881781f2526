// Stand-in for the kd.bos host platform: a file store, the files kept by path in a local folder under the system
// temp dir.
package kd.bos.fileservice;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

public class FileService {

    private final Path folder;

    FileService(Path folder) {
        this.folder = folder;
    }

    // Stores the item's content under its path and returns that path.
    public String upload(FileItem item) {
        Path target = getLocalFile(item.getPath()).toPath();
        try (InputStream in = item.getInputStream()) {
            Files.createDirectories(target.getParent());
            Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return item.getPath();
    }

    public void delete(String path) {
        if (path != null) {
            getLocalFile(path).delete();
        }
    }

    // Stand-in internal: the local file that keeps the path's content.
    public File getLocalFile(String path) {
        return new File(folder.toFile(), path);
    }
}
