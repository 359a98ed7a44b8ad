/*
 * Hosts the app's navigation drawer and toolbar, and decides at startup whether the user must sign
 * in. onCreate reads the stored access token from the shared preferences file; with none it shows
 * the login dialog, otherwise it hands the token to an OAuth2Client, whose result comes back
 * through onFinishAuthentication. That callback opens a drawer item on success, asks for a
 * refreshed token when the access token is rejected, and logs out when the refresh token is
 * rejected. Logging out wipes the preferences, keeps only a non-default portal address, disables
 * the widgets and restarts this activity.
 */
package com.belranor.ubicc.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import com.belranor.ubicc.R;
import com.belranor.ubicc.common.utils.ViewUtil;
import com.belranor.ubicc.dialog.LoginDialog;
import com.belranor.ubicc.fragment.HelpFragment;
import com.belranor.ubicc.navdrawer.NavDrawerFragment;
import com.belranor.ubicc.provider.UbiWidgetProvider;
import com.belranor.ubicc.server.OAuth2Client;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * The main application activity.
 * 
 * @see OAuth2Client.OAuth2AuthenticationListener
 */
public class MainActivity extends AppCompatActivity implements OAuth2Client.OAuth2AuthenticationListener {
    public static final String TAG = "MainActivity";

    private NavDrawerFragment mNavDrawerFragment;
    private SharedPreferences settings;
    private String accessToken;
    private String portalAddr;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets the Calligraphy library apply its fonts to the views this
        // activity inflates.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // The widget activities read the same private preferences file, so the token and portal
        // address set here are the ones they use.
        settings = getSharedPreferences("com.belranor.ubicc.shared", Context.MODE_PRIVATE);
        accessToken = settings.getString("accessToken", null);
        portalAddr = settings.getString("portalAddr", "https://portal.example");

        Toolbar mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);

        mNavDrawerFragment = (NavDrawerFragment) getSupportFragmentManager().findFragmentById(R.id.fragmentNavDrawer);
        mNavDrawerFragment.initialize(R.id.fragmentNavDrawer, (DrawerLayout) findViewById(R.id.drawer), mToolbar);

        if (accessToken == null)
            login();
        else {
            OAuth2Client mOAuth2Client = new OAuth2Client(this, this);
            mOAuth2Client.login(accessToken);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_help, menu);
        getMenuInflater().inflate(R.menu.menu_logout, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retValue = true;

        switch (item.getItemId()) {
            case R.id.help:
                HelpFragment mHelpFragment = new HelpFragment();
                ViewUtil.addFragment(this, mHelpFragment, null);
                break;

            case R.id.logout:
                logout();
                break;

            default:
                retValue = super.onOptionsItemSelected(item);
        }

        return retValue;
    }

    @Override
    public void onBackPressed() {
        // Without a stored token there is no signed-in screen to go back to, so the activity is
        // finished.
        if (accessToken == null)
            finish();

        if (mNavDrawerFragment.isDrawerOpen())
            mNavDrawerFragment.closeDrawer();
        else {
            // A single entry means this back press pops the last added fragment and returns to the
            // home screen, so the title is reset to match.
            if (getSupportFragmentManager().getBackStackEntryCount() == 1)
                setTitle(getResources().getString(R.string.home));

            super.onBackPressed();
        }
    }

    @Override
    public void onFinishAuthentication(boolean success, String statusMessage) {
        // Failure kinds are told apart only by the text of statusMessage; a failure whose message
        // matches none of these checks is ignored.
        if (success)
            mNavDrawerFragment.selectItem(1);
        else if (statusMessage.contains("menu_logout"))
            logout();
        else if (statusMessage.contains("Invalid access token")) {
            OAuth2Client mOAuth2Client = new OAuth2Client(this, this);
            // The new client reports back to this same method, so if the refresh token is then
            // rejected the flow ends in the logout branch.
            mOAuth2Client.refreshAccessToken();
        }
        else if (statusMessage.contains("Invalid refresh token"))
            logout();
    }

    private void login() {
        LoginDialog mLoginDialog = new LoginDialog();
        mLoginDialog.setStyle(0, R.style.AppTheme);
        mLoginDialog.show(getSupportFragmentManager(), "LoginDialog");
    }

    private void logout() {
        SharedPreferences.Editor editor = settings.edit();
        // clear() removes every key, including the token and the widget mapping; the portal
        // address is written back only when it differs from the default, since a missing key
        // already yields the default.
        editor.clear().apply();

        if (!portalAddr.equals("https://portal.example"))
            editor.putString("portalAddr", portalAddr).apply();

        UbiWidgetProvider.disableAllWidgets(this);

        // Restarting the activity runs onCreate again with no token, which brings up the login
        // dialog.
        finish();
        startActivity(new Intent(this, MainActivity.class));
    }
}
