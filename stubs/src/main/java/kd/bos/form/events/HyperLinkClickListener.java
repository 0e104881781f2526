// Stand-in for the kd.bos host platform: listener of hyperlink cell clicks.
package kd.bos.form.events;

public interface HyperLinkClickListener {
    void hyperLinkClick(HyperLinkClickEvent evt);
}
