// Stand-in for the kd.bos host platform: an image control showing the picture at a url.
package kd.bos.form.control;

public class Image extends Control {
    private String url;

    public void setUrl(String url) {
        this.url = url;
    }
}
