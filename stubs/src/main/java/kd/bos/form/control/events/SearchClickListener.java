/* Stand-in for the host platform: plain, in-memory replacement of the platform class of this name. */
package kd.bos.form.control.events;

public interface SearchClickListener {
    default void click(SearchClickEvent evt) {
    }
}
