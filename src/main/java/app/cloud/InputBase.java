/*
 * Fields shared by input widgets: kind tag, owning activity, enabled flag and label text.
 */
package app.cloud;

import mojo.Activity;
import mojo.EventDispatcher;

public abstract class InputBase extends EventDispatcher {
    public int kind;

    public Activity owner;

    public boolean enabled;

    public String text;
}
