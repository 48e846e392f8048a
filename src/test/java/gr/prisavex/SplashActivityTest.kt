/*
 * Checks that the splash screen opens the next screen at two seconds: onboarding when there is no
 * profile, and the main screen once a name is stored in Hawk.
 */
package gr.prisavex

import android.os.Looper
import com.orhanobut.hawk.Hawk
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SplashActivityTest {

    private fun nextScreenAfterSplash(): String? {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // At 1900 ms nothing has started yet. The next 100 ms reach the two-second mark, when the
        // next screen must have started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900))
        assertNull(shadowOf(splash).nextStartedActivity)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        return shadowOf(splash).nextStartedActivity.component?.className
    }

    @Test
    fun opensOnboardingAfterTwoSecondsWithoutProfile() {
        assertEquals(OnboardActivity::class.java.name, nextScreenAfterSplash())
    }

    @Test
    fun opensMainScreenWhenNameIsStored() {
        // Only the name is stored, and that is enough to reach the main screen.
        Hawk.put(KEY_NAME, "Jane")
        assertEquals(MainActivity::class.java.name, nextScreenAfterSplash())
    }
}
