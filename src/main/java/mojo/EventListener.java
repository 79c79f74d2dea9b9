/*
 * A single callback that receives an event type, its source and a payload.
 */
package mojo;

public interface EventListener {
    void handleEvent(int eventType, Object source, Object payload);
}
