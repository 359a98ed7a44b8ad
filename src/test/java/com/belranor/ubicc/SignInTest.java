/*
 * Covers the account side of the app against the portal that AppTest provides: logging in, signing
 * up, password recovery, resuming or ending a stored session, drawer navigation, logging out, log
 * reports and token revocation. The static helpers find a DialogFragment by its tag and act on a
 * view inside its dialog; click idles the main looper afterwards, so that work posted by the tap
 * has run before the test asserts. Results are read from the shared preferences, the next started
 * activity or service, toasts, alert dialogs and requests made back to the portal. Several tests
 * call OAuth2Client directly and collect its callback through a one-element array, because a
 * lambda can only capture effectively final locals.
 */
package com.belranor.ubicc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.belranor.ubicc.activity.MainActivity;
import com.belranor.ubicc.common.Logger;
import com.belranor.ubicc.common.utils.StringUtil;
import com.belranor.ubicc.fragment.AccountSettingsFragment;
import com.belranor.ubicc.fragment.ContactsFragment;
import com.belranor.ubicc.fragment.HomeFragment;
import com.belranor.ubicc.fragment.LessonsFragment;
import com.belranor.ubicc.fragment.MediaStreamingFragment;
import com.belranor.ubicc.fragment.NewsFragment;
import com.belranor.ubicc.fragment.UtteranceFragment;
import com.belranor.ubicc.navdrawer.NavDrawerFragment;
import com.belranor.ubicc.provider.UbiWidgetProvider;
import com.belranor.ubicc.server.JSONParser;
import com.belranor.ubicc.server.OAuth2Client;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowToast;

import android.appwidget.AppWidgetManager;

public class SignInTest extends AppTest {

    private static View dialogView(FragmentActivity activity, String tag, int id) {
        // A tag with no fragment behind it makes findFragmentByTag return null, and the chained
        // call then throws NullPointerException.
        return ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getDialog().findViewById(id);
    }

    /**
     * Setting the text posts nothing, so unlike click it needs no looper idle.
     */
    private static void type(FragmentActivity activity, String tag, int id, String text) {
        ((EditText) dialogView(activity, tag, id)).setText(text);
    }

    private static void click(FragmentActivity activity, String tag, int id) {
        dialogView(activity, tag, id).performClick();
        // Runs everything the click posted to the main thread before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void logInStoresTheSessionAndRestartsTheApp() throws Exception {
        MainActivity activity = startMain();
        // The typed name has surrounding spaces and capitals, yet the stored userId must equal
        // USER exactly.
        type(activity, "LoginDialog", R.id.etLoginName, " Alice@Home.example ");
        type(activity, "LoginDialog", R.id.etPassword, PASSWORD);
        click(activity, "LoginDialog", R.id.btSignIn);
        // Waits for the permissions key, then expects the user id, refresh token and expiry date
        // to be stored as well.
        waitFor(() -> prefs().contains("permissions"));
        assertEquals(USER, prefs().getString("userId", null));
        assertNotNull(prefs().getString("refreshToken", null));
        assertNotNull(prefs().getString("expiryDate", null));
        assertEquals("PERMISSION_WEBAPI", prefs().getString("permissions", null));
        // A successful login restarts MainActivity and finishes the current one.
        Intent restart = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        assertTrue(activity.isFinishing());

        // A second launch with the stored session goes straight to the home screen.
        MainActivity restarted = startMain();
        waitFor(() -> screen(restarted) instanceof HomeFragment);
    }

    @Test
    public void logInRejectsEmptyFieldsAndWrongPasswords() throws Exception {
        MainActivity activity = startMain();
        type(activity, "LoginDialog", R.id.etLoginName, USER);
        // With no password typed, validation shows a toast instead of sending a request.
        click(activity, "LoginDialog", R.id.btSignIn);
        assertEquals(activity.getString(R.string.login_validation_error), ShadowToast.getTextOfLatestToast());

        type(activity, "LoginDialog", R.id.etPassword, "wrong");
        click(activity, "LoginDialog", R.id.btSignIn);
        // A wrong password is answered by the portal, and the error appears as an alert while no
        // access token is stored.
        waitFor(() -> dialogMessage() != null);
        assertEquals("Authentication or account error, please contact support@example.com", dialogMessage());
        assertFalse(prefs().contains("accessToken"));

        // a portal address mistyped with a space: the request cannot be made, and the client says so
        prefs().edit().putString("portalAddr", "http://127.0.0.1 :" + portal.address().split(":")[2]).apply();
        String[] response = {null};
        // The callback's second argument is the response text, which here must be the same account
        // error shown for a wrong password.
        new OAuth2Client(context(), (ok, r) -> response[0] = r).getAccessToken(USER, PASSWORD);
        waitFor(() -> response[0] != null);
        assertEquals("Authentication or account error, please contact support@example.com", response[0]);
    }

    @Test
    public void aStoredSessionResumesRefreshesOrLogsOut() throws Exception {
        // Starts from a stored session, which the first launch resumes without asking to log in.
        signIn();
        MainActivity valid = startMain();
        waitFor(() -> screen(valid) instanceof HomeFragment);

        // A token the portal refuses is refreshed with the refresh token.
        prefs().edit().putString("accessToken", "expired").apply();
        MainActivity refreshed = startMain();
        waitFor(() -> screen(refreshed) instanceof HomeFragment);
        assertNotEquals("expired", prefs().getString("accessToken", null));

        // A refused refresh token logs out, and the restarted app asks to log in.
        prefs().edit().putString("accessToken", "expired").putString("refreshToken", "revoked").apply();
        MainActivity loggedOut = startMain();
        // Waits for the app to finish itself, which happens once the refresh is refused.
        waitFor(() -> loggedOut.isFinishing());
        assertFalse(prefs().contains("accessToken"));
        // Logging out removes the access token but keeps the portal address the user chose.
        assertEquals(portal.address(), prefs().getString("portalAddr", null));
        assertEquals(MainActivity.class.getName(), shadowOf(loggedOut).getNextStartedActivity().getComponent().getClassName());
        assertNotNull(startMain().getSupportFragmentManager().findFragmentByTag("LoginDialog"));
    }

    @Test
    public void signUpCreatesAnAccountThatCanLogIn() throws Exception {
        MainActivity activity = startMain();
        // The "need an account" link replaces the login dialog with the sign-up dialog, which the
        // following calls find by its tag.
        click(activity, "LoginDialog", R.id.tvNeedAccount);
        String tag = "SignUpDialog";
        type(activity, tag, R.id.etLoginName, "carl@home.example");
        type(activity, tag, R.id.etFirstName, "Carl");
        type(activity, tag, R.id.etLastName, "Park");
        type(activity, tag, R.id.etPassword, "pw-1");
        type(activity, tag, R.id.etConfirmPassword, "pw-2");
        click(activity, tag, R.id.btOk);
        // Mismatched passwords stop the form with a toast before anything is sent.
        assertEquals("Passwords must match", ShadowToast.getTextOfLatestToast());

        type(activity, tag, R.id.etConfirmPassword, "pw-1");
        click(activity, tag, R.id.btOk);
        waitFor(() -> dialogMessage() != null);
        assertEquals(activity.getString(R.string.signup_alert), dialogMessage());

        // The account just created must accept a login through the same client the app uses.
        final boolean[] loggedIn = {false};
        new OAuth2Client(activity, (ok, response) -> loggedIn[0] = ok).getAccessToken("carl@home.example", "pw-1");
        waitFor(() -> loggedIn[0]);

        // The same login name again: the portal's own text.
        ShadowAlertDialog.reset();
        type(activity, tag, R.id.etFirstName, "");
        // A blank first name is caught by validation before any request is sent.
        click(activity, tag, R.id.btOk);
        assertEquals("Please fill in all fields", ShadowToast.getTextOfLatestToast());
        type(activity, tag, R.id.etFirstName, "Carl");
        click(activity, tag, R.id.btOk);
        waitFor(() -> dialogMessage() != null);
        // Submitting the same login name again shows the portal's error text as it was returned.
        assertEquals("An account with the login name carl@home.example already exists", dialogMessage());
    }

    @Test
    public void forgotPasswordKnowsTheLoginNames() throws Exception {
        MainActivity activity = startMain();
        click(activity, "LoginDialog", R.id.tvForgotPassword);
        String tag = "ForgotPasswordDialog";
        // Submitting an empty email is rejected with a toast.
        click(activity, tag, R.id.btOk);
        assertEquals(activity.getString(R.string.forgot_password_validation_error), ShadowToast.getTextOfLatestToast());
        type(activity, tag, R.id.etEmail, USER);
        click(activity, tag, R.id.btOk);
        waitFor(() -> dialogMessage() != null);
        // A known login name gets the app's confirmation text, while an unknown one below gets the
        // portal's error message.
        assertEquals(activity.getString(R.string.forgot_password_alert), dialogMessage());
        ShadowAlertDialog.reset();
        type(activity, tag, R.id.etEmail, "nobody@home.example");
        click(activity, tag, R.id.btOk);
        waitFor(() -> dialogMessage() != null);
        assertEquals("No account has the login name nobody@home.example", dialogMessage());
    }

    @Test
    public void theDrawerOpensEachScreenAndThePortalPages() throws Exception {
        signIn();
        MainActivity activity = startMain();
        // The drawer fragment is looked up by its container id.
        NavDrawerFragment drawer = (NavDrawerFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragmentNavDrawer);
        Class<?>[] screens = {HomeFragment.class, LessonsFragment.class, NewsFragment.class, UtteranceFragment.class,
                ContactsFragment.class, MediaStreamingFragment.class};
        // Drawer rows 1 to 6 open the screens in the order of the array. Each selection is stored
        // as a string under "selected-nav-drawer-position", so row 3 stores "3".
        for (int row = 1; row <= screens.length; row++) {
            drawer.selectItem(row);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(screens[row - 1], screen(activity).getClass());
            assertEquals(Integer.toString(row), prefs().getString("selected-nav-drawer-position", null));
        }
        // Row 7 is skipped; StartTest shows that position is the separator line. Row 8 opens
        // account settings.
        drawer.selectItem(8);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(AccountSettingsFragment.class, screen(activity).getClass());
        // Row 9 leaves the app with an ACTION_VIEW intent to the portal site, recorded at once, so
        // no looper idle is needed before reading it.
        drawer.selectItem(9);
        Intent portalPage = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, portalPage.getAction());
        assertEquals("https://portal.vendor.example", portalPage.getDataString());
    }

    @Test
    public void needUbiOpensTheVendorSite() {
        MainActivity activity = startMain();
        // The "need a Ubi" link opens the vendor's site through a browser intent.
        click(activity, "LoginDialog", R.id.tvNeedUbi);
        Intent site = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, site.getAction());
        assertEquals("http://www.vendor.example", site.getDataString());
    }

    @Test
    public void logOutKeepsOnlyTheChosenPortalAndDisablesTheWidgets() throws Exception {
        signIn();
        // A stored appWidgets value, on top of the signed-in session, gives logout more keys to
        // remove.
        prefs().edit().putString("appWidgets", "7,11;").apply();
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(context()));
        // Two widgets of the app's provider are placed so that logout has widgets to disable.
        int[] ids = widgets.createWidgets(UbiWidgetProvider.class, R.layout.app_widget_speak, 2);
        MainActivity activity = startMain();
        shadowOf(activity).clickMenuItem(R.id.logout);
        // After logout exactly one preference is left, the portal address.
        assertEquals(1, prefs().getAll().size());
        assertEquals(portal.address(), prefs().getString("portalAddr", null));
        for (int id : ids) {
            // Every placed widget must show "Disabled" as its device name.
            assertEquals("Disabled", ((TextView) widgets.getViewFor(id).findViewById(R.id.tvDeviceName)).getText().toString());
        }
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertNotNull(startMain().getSupportFragmentManager().findFragmentByTag("LoginDialog"));
    }

    @Test
    public void logsAndReportsReachThePortalWhileLoggedIn() throws Exception {
        signIn();
        // Signing in sends exactly one message on the "log" route.
        waitFor(() -> portal.reports().size() == 1);
        assertEquals("logged into ubicc", portal.reports().get(0).getString("message"));
        assertEquals("log", portal.reports().get(0).getString("route"));

        Logger logger = new Logger(context());
        // The socket-timeout report is sent first, yet when two reports have arrived, the one at
        // index 1 must be the null-pointer one.
        logger.sendReport(Logger.TITLE_ERROR, "Crash: " + JSONParser.SOCKET_TIMEOUT_ERROR);
        logger.sendReport(Logger.TITLE_ERROR, "Crash: null pointer");
        waitFor(() -> portal.reports().size() == 2);
        JSONObject report = portal.reports().get(1);
        assertEquals("report", report.getString("route"));
        assertTrue(report.getString("message").contains("null pointer"));
        // A report carries the user id, as StringUtil formats it, inside its message, and travels
        // on the "report" route, not "log".
        assertTrue(report.getString("message").contains("UserId: " + StringUtil.getUserId(context())));
    }

    @Test
    public void revokingATokenLogsItOutAtThePortal() throws Exception {
        // one client logs in, then out
        final Object[] outcome = {null, null};
        // The array keeps both callback arguments; the second one tells which call answered,
        // "login" or "menu_logout".
        OAuth2Client client = new OAuth2Client(context(), (ok, r) -> {
            outcome[0] = ok;
            outcome[1] = r;
        });
        client.getAccessToken(USER, PASSWORD);
        waitFor(() -> "login".equals(outcome[1]));
        assertEquals(true, outcome[0]);
        String token = prefs().getString("accessToken", null);
        // Revokes the token the login just stored; its callback reports false together with
        // "menu_logout".
        client.revokeAccessToken(token);
        waitFor(() -> "menu_logout".equals(outcome[1]));
        assertEquals(false, outcome[0]);
        // A portal call made afterwards is refused with an error that names the revoked token.
        JSONObject refused = get("/smartphone/login");
        assertEquals("Invalid access token: " + token, refused.getString("error_description"));
    }
}
