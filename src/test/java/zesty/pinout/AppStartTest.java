/*
 * Starts the main activity under Robolectric with no signed-in user. It checks that the activity
 * hands off to the sign-in screen and finishes itself.
 */
package zesty.pinout;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import zesty.pinout.login.SignActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void withNoCurrentUserTheStartShowsTheSignedOutScreen() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        // The shadow pops the first intent the activity started; if it started none, the next line
        // fails with a NullPointerException rather than an assertion.
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(SignActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(main.isFinishing());
    }
}
