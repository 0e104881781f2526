/*
 * Serves file content fetched from a URL. The superclass is given null instead of a stream, and
 * each call to getInputStream opens the URL anew.
 */
package kd.bos.org.model;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;

import kd.bos.fileservice.FileItem;

/**
 * 图片文件：内容从图片地址下载
 */
public class PictureFileItem extends FileItem {

    /**
     * 图片地址
     */
    private final String sourceUrl;

    public PictureFileItem(String fileName, String path, String sourceUrl) {
        super(fileName, path, null);
        this.sourceUrl = sourceUrl;
    }

    /**
     * 打开图片地址的内容
     *
     * @return 图片内容
     */
    @Override
    public InputStream getInputStream() {
        try {
            // The caller owns the returned stream and must close it.
            return new URL(sourceUrl).openStream();
        } catch (IOException e) {
            // Any IOException, including one for a malformed URL, reaches the caller as an
            // UncheckedIOException.
            throw new UncheckedIOException(e);
        }
    }
}
