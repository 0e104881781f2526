// Stand-in for the kd.bos host platform: gives the attachment file store (a local folder under the system temp dir).
package kd.bos.fileservice;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;

public class FileServiceFactory {

    private static final FileService ATTACHMENT;

    static {
        try {
            ATTACHMENT = new FileService(Files.createTempDirectory("bos-attachment"));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static FileService getAttachmentFileService() {
        return ATTACHMENT;
    }
}
