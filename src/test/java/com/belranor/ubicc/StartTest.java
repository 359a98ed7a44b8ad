package com.belranor.ubicc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.widget.TextView;

import com.belranor.ubicc.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void withNoStoredTokenTheLoginDialogOpens() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment login = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("LoginDialog");
        assertNotNull(login);
        assertNotNull(login.getDialog().findViewById(R.id.etLoginName));
        assertEquals("Need an account?", ((TextView) login.getDialog().findViewById(R.id.tvNeedAccount)).getText().toString());
    }
}
