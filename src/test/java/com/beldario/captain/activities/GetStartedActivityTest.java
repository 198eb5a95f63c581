/*
 * Tests the onboarding pager: it has seven pages and a row of seven dots, and only the current
 * page's dot has the active color. The last page's button opens sign-in, and an error code passed
 * as "code" shows its dialog at launch.
 */
package com.beldario.captain.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.beldario.captain.AppTestCase;
import com.beldario.captain.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class GetStartedActivityTest extends AppTestCase {

    /**
     * Dots are TextViews; each one is checked by its current text color.
     */
    private static void assertActiveDot(GetStartedActivity activity, int position) {
        assertEquals(7, activity.dotsLayout.getChildCount());
        for (int i = 0; i < 7; i++) {
            int color = ContextCompat.getColor(activity, i == position ? R.color.active_dots : R.color.inactive_dots);
            assertEquals(color, ((TextView) activity.dotsLayout.getChildAt(i)).getCurrentTextColor());
        }
    }

    @Test
    public void pagerShowsSevenPagesWithDotsAndLastOpensSignIn() {
        GetStartedActivity activity = Robolectric.buildActivity(GetStartedActivity.class).setup().get();
        assertEquals(7, activity.viewPager.getAdapter().getCount());
        assertActiveDot(activity, 0);
        // Without a "code" extra, no dialog is shown at launch.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        activity.viewPager.setCurrentItem(3);
        // The scroll to page 3 is given a waitFor pass before the dots are checked.
        waitFor(() -> true);
        assertActiveDot(activity, 3);
        // Jumps to the last page without animation; the button exists only once that page is
        // built, hence the wait.
        activity.viewPager.setCurrentItem(6, false);
        waitFor(() -> activity.findViewById(R.id.get_started_button) != null);
        assertActiveDot(activity, 6);
        activity.findViewById(R.id.get_started_button).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(SignInActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void errorCodeHandedOverShowsItsDialog() {
        // Code -8 must show the error_unknown_driver message.
        Intent intent = new Intent(context, GetStartedActivity.class).putExtra("code", -8);
        GetStartedActivity activity = Robolectric.buildActivity(GetStartedActivity.class, intent).setup().get();
        assertEquals(activity.getString(R.string.error_unknown_driver),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
