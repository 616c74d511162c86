package com.zallazo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.zallazo.app.home.HomeActivity;
import com.zallazo.app.security.LoginActivity;
import com.zallazo.app.services.CheckTokenService;

import org.junit.Test;
import org.robolectric.Robolectric;

public class SessionTest extends AppTestBase {

    @Test
    public void startGoesToLoginWithoutTokenAndHomeWithOne() throws Exception {
        Activity start = Robolectric.buildActivity(StartUpActivity.class).setup().get();
        assertEquals(LoginActivity.class.getName(), nextStarted(start).getComponent().getClassName());

        loginAs("alice", "alice-secret");
        start = Robolectric.buildActivity(StartUpActivity.class).setup().get();
        assertEquals(HomeActivity.class.getName(), nextStarted(start).getComponent().getClassName());
        Intent service = shadowOf(start.getApplication()).getNextStartedService();
        assertEquals(CheckTokenService.class.getName(), service.getComponent().getClassName());
    }

    @Test
    public void homeShowsInfo() throws Exception {
        loginAs("alice", "alice-secret");
        HomeActivity home = openHome();
        waitFor(() -> texts(home.getWindow().getDecorView()).toString().contains("Two-factor login"));
        assertNotNull(home.findViewById(R.id.info_view_pager));
    }
}
