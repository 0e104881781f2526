// Stand-in for the kd.bos host platform: the answer to a confirm box (OK answers Yes).
package kd.bos.form;

public enum MessageBoxResult {
    Cancel(2),
    Yes(6),
    No(7);

    private final int value;

    MessageBoxResult(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
