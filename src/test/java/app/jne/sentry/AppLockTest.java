package app.jne.sentry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.SystemClock;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;
import android.os.Looper;

@RunWith(RobolectricTestRunner.class)
public class AppLockTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void pinUnlocksRelocksAfterAbsenceAndBacksOffWrongTries() {
        AppLock.set(context, "2468");
        assertTrue(AppLock.enabled(context));
        assertFalse(AppLock.needsUnlock(context));
        AppLock.markStarted();
        AppLock.markStopped();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10));
        assertTrue(AppLock.needsUnlock(context));
        for (int i = 1; i <= 4; i++) assertEquals(AppLock.Check.WRONG, AppLock.check(context, "0000"));
        assertEquals(AppLock.Check.WAIT, AppLock.check(context, "0000"));
        assertEquals(AppLock.Check.WAIT, AppLock.check(context, "2468"));
        AppLock.clear(context);
        assertFalse(AppLock.needsUnlock(context));
    }
}
