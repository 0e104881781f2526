// Stand-in for the kd.bos host platform: a file to store (name, target path, content).
package kd.bos.fileservice;

import java.io.InputStream;

public class FileItem {

    private String fileName;
    private String path;
    private InputStream inputStream;

    public FileItem(String fileName, String path, InputStream inputStream) {
        this.fileName = fileName;
        this.path = path;
        this.inputStream = inputStream;
    }

    public String getPath() {
        return path;
    }

    public InputStream getInputStream() {
        return inputStream;
    }
}
