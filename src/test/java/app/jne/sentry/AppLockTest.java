/*
 * Exercises the PIN lock on the application's preferences: a new PIN enables the lock without
 * demanding an unlock, four wrong tries answer WRONG, the fifth answers WAIT, and clearing ends
 * the need to unlock.
 */
package app.jne.sentry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


@RunWith(RobolectricTestRunner.class)
public class AppLockTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void wrongPinsBackOffAndClearingDisablesTheLock() {
        AppLock.set(context, "2468");
        assertTrue(AppLock.enabled(context));
        assertFalse(AppLock.needsUnlock(context));
        for (int i = 1; i <= 4; i++) assertEquals(AppLock.Check.WRONG, AppLock.check(context, "0000"));
        assertEquals(AppLock.Check.WAIT, AppLock.check(context, "0000"));
        // Even the right PIN is answered WAIT here, so the back-off is enforced ahead of the PIN
        // match.
        assertEquals(AppLock.Check.WAIT, AppLock.check(context, "2468"));
        AppLock.clear(context);
        assertFalse(AppLock.needsUnlock(context));
    }
}
