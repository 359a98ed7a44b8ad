/*
 * Checks the first launch with no AppTest setup behind it: with nothing stored, the login dialog
 * opens, and the drawer lists its rows under a banner showing the stored user. start builds and
 * resumes MainActivity and then idles the main looper, so that work posted during startup, such as
 * showing the dialog, has run. text reads a drawer row by creating and binding a view holder
 * outside any layout pass.
 */
package com.belranor.ubicc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.belranor.ubicc.activity.MainActivity;
import com.belranor.ubicc.common.Settings;
import com.belranor.ubicc.navdrawer.NavDrawerAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private MainActivity start() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // Without this idle, the login dialog's fragment might not be found by its tag yet.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void withNoStoredTokenTheLoginDialogOpens() {
        MainActivity activity = start();
        DialogFragment login = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("LoginDialog");
        assertNotNull(login.getDialog().findViewById(R.id.etLoginName));
        assertNotNull(login.getDialog().findViewById(R.id.etPassword));
        assertEquals("Need an account?", ((TextView) login.getDialog().findViewById(R.id.tvNeedAccount)).getText().toString());
        assertEquals("Forgot password?", ((TextView) login.getDialog().findViewById(R.id.tvForgotPassword)).getText().toString());
    }

    @Test
    public void theDrawerListsItsRowsInOrderUnderABannerWithTheStoredUser() {
        // The user id is stored before launch, so the banner shows it on its first bind.
        RuntimeEnvironment.getApplication().getSharedPreferences(Settings.PREFERENCES_FILE, Context.MODE_PRIVATE)
                .edit().putString("userId", "alice@home.example").apply();
        // The drawer fragment's list is its root view, which takes the fragment's id.
        RecyclerView drawer = start().findViewById(R.id.fragmentNavDrawer);
        RecyclerView.Adapter<?> adapter = drawer.getAdapter();
        // Collects the view type of every adapter position; the expected list has 10 entries: a
        // banner, six rows, a separator and two rows.
        int[] types = new int[adapter.getItemCount()];
        for (int i = 0; i < types.length; i++) {
            types[i] = adapter.getItemViewType(i);
        }
        int banner = NavDrawerAdapter.TYPE_BANNER, row = NavDrawerAdapter.TYPE_ROW, line = NavDrawerAdapter.TYPE_SEPERATOR;
        // Both sides are compared as strings, so a failure prints the whole sequence of types.
        assertEquals(java.util.Arrays.toString(new int[]{banner, row, row, row, row, row, row, line, row, row}),
                java.util.Arrays.toString(types));
        assertEquals("alice@home.example", text(drawer, 0));
        String[] rows = {"Home", "Lessons", "News", "Utterance", "Contacts", "Media Streaming"};
        for (int i = 0; i < rows.length; i++) {
            assertEquals(rows[i], text(drawer, i + 1));
        }
        // Positions 8 and 9 come after the separator at 7, whose text is never read.
        assertEquals("Account Settings", text(drawer, 8));
        assertEquals("Visit Portal", text(drawer, 9));
    }

    private static String text(RecyclerView list, int position) {
        // Creates a holder for the position's own view type and binds it directly, so every type
        // read here must have a view with the id tvText.
        RecyclerView.ViewHolder holder = list.getAdapter().createViewHolder(list, list.getAdapter().getItemViewType(position));
        ((RecyclerView.Adapter) list.getAdapter()).bindViewHolder(holder, position);
        return ((TextView) holder.itemView.findViewById(R.id.tvText)).getText().toString();
    }
}
