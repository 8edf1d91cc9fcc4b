/* Stand-in for the host platform: plain, in-memory replacement of the platform class of this name. */
package kd.bos.form.control;

public class Button extends Control {
    public Button(String key) {
        super(key);
    }
}
