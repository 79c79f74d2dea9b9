package stubs.robolectric;

import android.os.SystemClock;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedSystemClock;

/**
 * Stand-in for the device clock's sleep under Robolectric, whose SystemClock.sleep only moves its
 * fake clock: the sleep also passes in real time, so the render thread's frames run at the pace a
 * device gives them. Registered in robolectric.properties.
 */
@Implements(SystemClock.class)
public class ClockShadow extends ShadowPausedSystemClock {
    @Implementation
    protected static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Interrupts cut this wait short; Android's SystemClock.sleep waits the full time.
            Thread.currentThread().interrupt();
        }
        ShadowPausedSystemClock.sleep(millis);
    }
}
