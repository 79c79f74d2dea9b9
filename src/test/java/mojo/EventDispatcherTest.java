/*
 * Checks EventDispatcher when a handler removes itself and dispatches again mid-pass. For event 1,
 * the first listener logs a1, removes itself, and nests event 2, which reaches only b and c. The
 * outer pass then still finishes with b1 and c1. Event 3 shows the removal held.
 */
package mojo;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Events that every screen, task and widget hands on through EventDispatcher. */
public class EventDispatcherTest {
    @Test
    public void aHandlerThatDispatchesAgainLeavesTheOuterPassWhole() {
        EventDispatcher dispatcher = new EventDispatcher();
        StringBuilder heard = new StringBuilder();
        EventListener first = new EventListener() {
            public void handleEvent(int eventType, Object source, Object payload) {
                heard.append("a").append(eventType);
                dispatcher.removeListener(this);
                if (eventType == 1) dispatcher.dispatchEvent(2, null);
            }
        };
        dispatcher.addListener(first);
        dispatcher.addListener((type, source, payload) -> heard.append("b").append(type));
        dispatcher.addListener((type, source, payload) -> heard.append("c").append(type));
        dispatcher.dispatchEvent(1, null);
        assertEquals("a1b2c2b1c1", heard.toString());
        heard.setLength(0);
        dispatcher.dispatchEvent(3, null);
        assertEquals("b3c3", heard.toString());
    }
}
