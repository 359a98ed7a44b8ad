/*
 * Drives MainActivity's account screens end to end against the seeded portal from AppTest. Each
 * test signs in, opens a drawer row, works through the views and dialogs, and then checks both the
 * UI and what the portal now stores by reading its routes directly. The contacts test adds, edits
 * and removes in order on one portal, so each step's counts depend on the steps before it. Replies
 * are run by pumping the main looper through waitFor. Each answered dialog is forgotten before the
 * next one is awaited, so dialogMessage reads the new one.
 */
package com.belranor.ubicc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.belranor.ubicc.activity.MainActivity;
import com.belranor.ubicc.fragment.AccountSettingsFragment;
import com.belranor.ubicc.fragment.ContactSettingsFragment;
import com.belranor.ubicc.fragment.ContactsFragment;
import com.belranor.ubicc.navdrawer.NavDrawerFragment;
import com.belranor.ubicc.server.OAuth2Client;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

import portal.PortalServer;

public class AccountTest extends AppTest {
    /**
     * Set by openRow; every helper below finds the current screen through it.
     */
    private MainActivity activity;

    private void openRow(int row) throws Exception {
        // Signs in before the activity starts, so it starts with what signIn has stored, and get
        // can send the stored token.
        signIn();
        activity = startMain();
        ((NavDrawerFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragmentNavDrawer)).selectItem(row);
        // the screen is shown, but its first reply is left for the test to run
        activity.getSupportFragmentManager().executePendingTransactions();
    }

    private RecyclerView list(int id) {
        // The list is looked up in the current screen each time, so after navigating it finds the
        // new screen's list.
        return screen(activity).getView().findViewById(id);
    }

    private JSONArray contacts() throws Exception {
        // The result field is read as text and parsed a second time as an array.
        return new JSONArray(get("/smartphone/contacts").getString("result"));
    }

    private static void select(Spinner spinner, int position) {
        // The listener is also called directly, with the position passed as the id too, so the
        // screen reacts before the test goes on.
        spinner.setSelection(position);
        spinner.getOnItemSelectedListener().onItemSelected(spinner, null, position, position);
    }

    @Test
    public void contactsAreListedByNameAddedEditedAndRemoved() throws Exception {
        // Row 5 of the drawer opens the contacts list, which the seed fills with Ann and Bob.
        openRow(5);
        RecyclerView contacts = list(R.id.rvContacts);
        waitFor(() -> contacts.getAdapter().getItemCount() == 2);
        assertEquals("Ann Marsh", text(item(contacts, 0), android.R.id.text1));
        assertEquals("Bob Stone", text(item(contacts, 1), android.R.id.text1));

        // Two quick refreshes must still leave one copy of each contact, two rows and not four.
        refreshTwice(activity, () -> contacts.getAdapter().getItemCount(), 2);

        // add: the button and the menu open the same empty form
        shadowOf(activity).clickMenuItem(R.id.add);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ContactSettingsFragment.class, screen(activity).getClass());
        activity.getSupportFragmentManager().popBackStack();
        shadowOf(Looper.getMainLooper()).idle();
        screen(activity).getView().findViewById(R.id.btAdd).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView form = list(R.id.rvSettings);
        // a contact not yet saved has nothing to refresh
        RoboMenu menu = new RoboMenu(activity);
        screen(activity).onCreateOptionsMenu(menu, activity.getMenuInflater());
        assertNull(menu.findItem(R.id.refresh));
        screen(activity).getView().findViewById(R.id.btSave).performClick();
        // Saving the empty form is refused with a toast naming the two fields that are required.
        assertEquals("Name and Pronunciation must be filled in", ShadowToast.getTextOfLatestToast());

        ((EditText) item(form, 0).findViewById(R.id.etContactName)).setText("\u00c9lodie Brun");
        item(form, 1).findViewById(R.id.btSpeakName).performClick();
        // The recognizer's first result, spoken in mixed case, is stored lowercased as the
        // pronunciation.
        speak(activity, "\u00c9lodie BRUN");
        assertEquals("\u00e9lodie brun", text(item(form, 1), R.id.etPronunciation));
        ((EditText) item(form, 2).findViewById(R.id.etPhoneNumber)).setText("6135550103");
        View mobile = item(form, 3);
        // the country placeholder leaves no carrier to pick
        select(mobile.findViewById(R.id.spCountries), 1);
        select(mobile.findViewById(R.id.spCountries), 0);
        assertEquals(1, ((Spinner) mobile.findViewById(R.id.spCarriers)).getCount());
        // Country 1 and carrier 2 are what the portal later stores as ca and bell.
        select(mobile.findViewById(R.id.spCountries), 1);
        select(mobile.findViewById(R.id.spCarriers), 2);
        ((EditText) item(form, 4).findViewById(R.id.etEmail)).setText("cleo@home.example");
        screen(activity).getView().findViewById(R.id.btSave).performClick();
        waitFor(() -> activity.getString(R.string.contacts_updated).equals(dialogMessage()));
        // The new contact comes third in the portal's array, after the two seeded ones.
        JSONObject added = new JSONObject(contacts().getString(2));
        assertEquals("\u00c9lodie Brun", added.getString("displayName"));
        assertEquals("\u00e9lodie brun", added.getString("pronunciation"));
        assertEquals("ca", added.getString("country"));
        assertEquals("bell", added.getString("carrier"));
        answerDialog(DialogInterface.BUTTON_POSITIVE);
        // Confirming the saved dialog returns to the contacts list.
        assertEquals(ContactsFragment.class, screen(activity).getClass());

        // edit Bob
        waitFor(() -> list(R.id.rvContacts).getAdapter().getItemCount() == 3);
        assertEquals("\u00c9lodie Brun", text(item(list(R.id.rvContacts), 2), android.R.id.text1));
        // Position 1 is Bob in the list, which is ordered by name.
        item(list(R.id.rvContacts), 1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView bob = list(R.id.rvSettings);
        waitFor(() -> bob.getAdapter().getItemCount() == 5);
        assertEquals("Bob Stone", text(item(bob, 0), R.id.etContactName));
        ((EditText) item(bob, 2).findViewById(R.id.etPhoneNumber)).setText("4165550199");
        screen(activity).getView().findViewById(R.id.btSave).performClick();
        waitFor(() -> activity.getString(R.string.contacts_updated).equals(dialogMessage()));
        // In the portal's array Bob sits at index 0. Only his number changes, and his carrier
        // stays as it was.
        assertEquals("4165550199", new JSONObject(contacts().getString(0)).getString("phoneNumber"));
        assertEquals("rogers", new JSONObject(contacts().getString(0)).getString("carrier"));
        answerDialog(DialogInterface.BUTTON_POSITIVE);

        // remove Ann after confirming
        waitFor(() -> list(R.id.rvContacts).getAdapter().getItemCount() == 3);
        item(list(R.id.rvContacts), 0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        waitFor(() -> list(R.id.rvSettings).getAdapter().getItemCount() == 5);
        // Removal asks first, so the confirmation is answered before the removed message is
        // awaited.
        shadowOf(activity).clickMenuItem(R.id.removeContact);
        answerDialog(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> activity.getString(R.string.contact_removed).equals(dialogMessage()));
        // Two contacts remain: Bob and the one added above.
        assertEquals(2, contacts().length());
        assertFalse(contacts().toString().contains("Ann Marsh"));
    }

    @Test
    public void accountSettingsLoadAndSave() throws Exception {
        // Row 8 of the drawer opens the account settings.
        openRow(8);
        // save tapped before the settings have come
        screen(activity).getView().findViewById(R.id.btSave).performClick();
        // An early save brings up the general error dialog.
        assertEquals(activity.getString(R.string.error_message), dialogMessage());
        RecyclerView rows = list(R.id.rvSettings);
        // The rows come by position: email, first name, last name, password button and portal
        // address.
        waitFor(() -> rows.getAdapter().getItemCount() == 5);
        assertEquals(USER, text(item(rows, 0), R.id.etEmailLogin));
        assertEquals("Alice", text(item(rows, 1), R.id.etFirstName));
        assertEquals(portal.address(), text(item(rows, 4), R.id.etPortalAddress));
        ((EditText) item(rows, 2).findViewById(R.id.etLastName)).setText("Lee-Park");
        screen(activity).getView().findViewById(R.id.btSave).performClick();
        waitFor(() -> activity.getString(R.string.settings_saved).equals(dialogMessage()));
        // The settings route also wraps its array as text under result.
        assertEquals("Lee-Park", new JSONObject(new JSONArray(get("/smartphone/settings").getString("result")).getString(0)).getString("lastName"));
        answerDialog(DialogInterface.BUTTON_POSITIVE);
        // After the saved dialog is confirmed, the settings screen is left.
        assertFalse(screen(activity) instanceof AccountSettingsFragment);
    }

    @Test
    public void aNewPortalAddressLogsOutKeepingIt() throws Exception {
        // A second portal started from the same seed gives an address that differs from the stored
        // one.
        PortalServer other = PortalServer.start("stubs/portal/seed.json");
        try {
            openRow(8);
            RecyclerView rows = list(R.id.rvSettings);
            waitFor(() -> rows.getAdapter().getItemCount() == 5);
            ((EditText) item(rows, 4).findViewById(R.id.etPortalAddress)).setText(other.address());
            screen(activity).getView().findViewById(R.id.btSave).performClick();
            // A changed address is not applied at once; a dialog about the change comes first.
            assertEquals(activity.getString(R.string.portal_adrress_changed), dialogMessage());
            answerDialog(DialogInterface.BUTTON_POSITIVE);
            // Logging out clears every preference except the new portal address, and MainActivity
            // is started again.
            assertEquals(1, prefs().getAll().size());
            assertEquals(other.address(), prefs().getString("portalAddr", null));
            assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        } finally {
            other.stop();
        }
    }

    @Test
    public void changingThePasswordLetsOnlyTheNewOneLogIn() throws Exception {
        openRow(8);
        RecyclerView rows = list(R.id.rvSettings);
        waitFor(() -> rows.getAdapter().getItemCount() == 5);
        // Row 3 holds the change-password button, which opens a dialog fragment tagged
        // ChangePasswordDialog.
        item(rows, 3).findViewById(R.id.btChangePassword).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("ChangePasswordDialog");
        View view = dialog.getDialog().getWindow().getDecorView();
        ((EditText) view.findViewById(R.id.etOldPassword)).setText(PASSWORD);
        // With only the old password filled in, the dialog refuses with a validation toast.
        view.findViewById(R.id.btOk).performClick();
        assertEquals(activity.getString(R.string.change_password_validation_error), ShadowToast.getTextOfLatestToast());
        ((EditText) view.findViewById(R.id.etNewPassword)).setText("new-secret");
        ((EditText) view.findViewById(R.id.etRepeatPassword)).setText("new-secreT");
        // New passwords that differ only in the case of one letter still count as a mismatch.
        view.findViewById(R.id.btOk).performClick();
        assertEquals(activity.getString(R.string.change_password_no_match_error), ShadowToast.getTextOfLatestToast());
        ((EditText) view.findViewById(R.id.etRepeatPassword)).setText("new-secret");
        view.findViewById(R.id.btOk).performClick();
        // The loading spinner going away marks the end of the change request.
        waitFor(() -> view.findViewById(R.id.loadingSpinner).getVisibility() == View.GONE);

        // Each slot stays null until its client reports, so waitFor knows that both have answered.
        Boolean[] result = {null, null};
        new OAuth2Client(context(), (ok, r) -> result[0] = ok).getAccessToken(USER, PASSWORD);
        new OAuth2Client(context(), (ok, r) -> result[1] = ok).getAccessToken(USER, "new-secret");
        waitFor(() -> result[0] != null && result[1] != null);
        // The old password no longer gets a token, while the new one does.
        assertFalse(result[0]);
        assertTrue(result[1]);
    }
}
