package com.beldario.captain.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.beldario.captain.AppTestCase;
import com.beldario.captain.models.Driver;

import org.junit.Test;
import org.robolectric.Robolectric;

public class SplashScreenTest extends AppTestCase {

    @Test
    public void storedSessionOfApprovedDriverOpensMain() throws Exception {
        Driver driver = signedInDriver(true, true, true);
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null);
        Intent next = shadowOf(splash).peekNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(driver.getUid(), ((Driver) next.getSerializableExtra("signed_in_driver")).getUid());
    }
}
