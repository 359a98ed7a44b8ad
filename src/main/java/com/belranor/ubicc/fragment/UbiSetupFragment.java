/*
 * Guides the user through linking a Ubi device to the Wi-Fi network the phone is on. It reads the
 * saved access token and collects the Wi-Fi password, and on Go it hands the token, SSID, password
 * and security mode to UbiSetupService as intent extras. The service reports back by broadcast to
 * SetupResponseReceiver, which is registered in onCreateView and unregistered in onDestroy. On
 * success the receiver swaps in UbiSettingsFragment with the new device id; otherwise it shows the
 * returned message. A ProgressDialog held in a field covers the gap between starting the service
 * and that broadcast, and the receiver dismisses it whichever way the result goes.
 */
package com.belranor.ubicc.fragment;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.belranor.ubicc.R;
import com.belranor.ubicc.common.Logger;
import com.belranor.ubicc.common.utils.AppUtil;
import com.belranor.ubicc.common.utils.ViewUtil;
import com.belranor.ubicc.common.utils.WifiUtil;
import com.belranor.ubicc.service.UbiSetupService;

/**
 * A single UBI setup fragment
 */
public class UbiSetupFragment extends Fragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    public static final String TAG = "UbiSetupFragment";

    /**
     * Token saved in the shared preferences under "accessToken"; null when none is stored, and
     * passed to the setup service unchanged either way.
     */
    private String accessToken;

    /**
     * Read when setup starts as the password of the network the phone is currently on; the
     * checkbox toggles its masking.
     */
    private EditText etWifiPassword;

    /**
     * A new dialog is created on each Go press; the receiver dismisses whichever dialog this field
     * holds when the broadcast arrives.
     */
    private ProgressDialog progressDialog;

    private SetupResponseReceiver setupResponseReceiver;

    private Logger logger;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_ubi_setup, container, false);
        setHasOptionsMenu(true);
        logger = new Logger(getActivity());
        accessToken = getActivity().getSharedPreferences("com.belranor.ubicc.shared", Context.MODE_PRIVATE).getString("accessToken", null);

        TextView tvPlugin = (TextView) rootView.findViewById(R.id.tvPlugin);
        TextView tvPressbutton = (TextView) rootView.findViewById(R.id.tvPressbutton);
        TextView tvPinkmode = (TextView) rootView.findViewById(R.id.tvPinkmode);
        etWifiPassword = (EditText) rootView.findViewById(R.id.etWifiPassword);
        CheckBox cbPassword = (CheckBox) rootView.findViewById(R.id.cbPassword);
        Button btGo = (Button) rootView.findViewById(R.id.btGo);

        // Each step label gets its illustration as a left compound drawable; the zeros leave the
        // top, right and bottom empty.
        tvPlugin.setCompoundDrawablesWithIntrinsicBounds(R.drawable.setup_plugin, 0, 0, 0);
        tvPressbutton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.setup_pressbutton, 0, 0, 0);
        tvPinkmode.setCompoundDrawablesWithIntrinsicBounds(R.drawable.setup_pinkmode, 0, 0, 0);
        cbPassword.setOnCheckedChangeListener(this);
        btGo.setOnClickListener(this);
        // Paired with disableSetupReceiver in onDestroy, so whatever this switches on stays on
        // only for the fragment's lifetime.
        AppUtil.enableSetupReceiver(getActivity());

        // register the broadcast receiver
        IntentFilter filter = new IntentFilter(SetupResponseReceiver.ACTION_RESP);
        // Every category on an incoming intent must appear in the filter, so adding the default
        // category lets a broadcast that carries it still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        setupResponseReceiver = new SetupResponseReceiver();
        // Registered against the activity, so the same activity must unregister it; onDestroy does
        // that through this field.
        getActivity().registerReceiver(setupResponseReceiver, filter);

        return rootView;
    }

    /* (non-Javadoc)
     * @see android.support.v4.app.Fragment#onDestroy()
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // unregister the broadcast receiver
        getActivity().unregisterReceiver(setupResponseReceiver);
        AppUtil.disableSetupReceiver(getActivity());
    }

    /* (non-Javadoc)
     * @see android.support.v4.app.Fragment#onCreateOptionsMenu(android.view.Menu, android.view.MenuInflater)
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflates with the activity's inflater instead of the one passed in, then hands that
        // inflater on to super.
        inflater = getActivity().getMenuInflater();
        inflater.inflate(R.menu.menu_refresh, menu);

        super.onCreateOptionsMenu(menu, inflater);
    }

    /* (non-Javadoc)
     * @see android.support.v4.app.Fragment#onOptionsItemSelected(android.view.MenuItem)
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            // Refresh is reported as handled without doing anything else, so the selection is
            // consumed here on this screen.
            case R.id.refresh:
                handled = true;
                break;
        }
        return handled;
    }

    /* (non-Javadoc)
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // start ubi setup process
            case R.id.btGo: {
                // Setup needs Wi-Fi on to read the current network; when it is off, only a prompt
                // is shown.
                if (!WifiUtil.isWifiEnabled(getActivity())) {
                    ViewUtil.showOkDialog(getActivity(), null, getActivity().getResources().getString(R.string.enable_wifi), null);
                } else {
                    // If the phone is already joined to a network named exactly "Ubi", the user is
                    // asked to switch back to their own network, and the break leaves the switch
                    // without showing progress or starting the service.
                    if (WifiUtil.getWifi(getActivity()).equals("Ubi")) {
                        ViewUtil.showOkDialog(getActivity(), null, getActivity().getResources().getString(R.string.enable_orignal_wifi), null);
                        break;
                    }

                    // show progressdialog
                    progressDialog = new ProgressDialog(getActivity());
                    progressDialog.setMessage(getActivity().getResources().getString(R.string.setup_dialog_message));
                    progressDialog.setIndeterminate(true);
                    // Cancelable, so the back key fires the cancel listener below instead of
                    // leaving the dialog stuck on screen.
                    progressDialog.setCancelable(true);
                    progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface arg0) {
                            // Asks before stopping: OK calls the static UbiSetupService.stop(),
                            // while the other button shows the same progress dialog again, since
                            // cancelling has already hidden it.
                            ViewUtil.showOkCancelDialog(getActivity(),
                                    null,
                                    getActivity().getResources().getString(R.string.ubi_setup_cancel),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int id) {
                                            // cancel ubi setup if exists
                                            UbiSetupService.stop();
                                        }
                                    }, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int id) {
                                            progressDialog.show();
                                        }
                                    });
                        }
                    });
                    progressDialog.show();

                    Intent intent = new Intent(getActivity(), UbiSetupService.class);
                    // Captured just before the service starts, from the network the phone is on
                    // now; the security mode is looked up for that same SSID.
                    String originalWifiSSID = WifiUtil.getWifi(getActivity());
                    String originalWifiPassword = etWifiPassword.getText().toString();
                    String originalWifiSecurityMode = WifiUtil.getWifiSecurityMode(getActivity(), originalWifiSSID);

                    // start ubi setup service
                    getActivity().startService(intent
                            .putExtra("accessToken", accessToken)
                            .putExtra("wifiSSID", originalWifiSSID)
                            .putExtra("wifiPassword", originalWifiPassword)
                            .putExtra("wifiSecurityMode", originalWifiSecurityMode));
                    logger.sendLog("started ubi setup");
                }
                break;
            }
        }
    }

    /* (non-Javadoc)
     * @see android.widget.CompoundButton.OnCheckedChangeListener#onCheckedChanged(android.widget.CompoundButton, boolean)
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch (buttonView.getId()) {
            // show or hide password as needed
            case R.id.cbPassword: {
                // A checked box reveals the password; unchecked restores the masked text-password
                // type.
                if (isChecked) {
                    // without the text class the password variation does not mask the input
                    etWifiPassword.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);
                } else {
                    etWifiPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                }
                break;
            }
        }
    }

    /**
     * Ubi setup response receiver
     */
    public class SetupResponseReceiver extends BroadcastReceiver {
        /**
         * Action the setup service must broadcast with; the filter built in onCreateView listens
         * for exactly this string.
         */
        public static final String ACTION_RESP = "com.belranor.ubicc.intent.action.MESSAGE_PROCESSED";

        @Override
        public void onReceive(Context context, Intent intent) {
            // receive the response from UbiSetupService
            String result = intent.getStringExtra("RESULT");
            // RESULT is "DONE" on success; any other value is shown to the user verbatim as the
            // message.
            if (result.equals("DONE")) {
                Bundle b = new Bundle();
                // deviceId arrives as a string extra and is parsed to an int (for example "42"
                // becomes 42); afterSetup is set true for UbiSettingsFragment to read.
                b.putInt("deviceId", Integer.parseInt(intent.getStringExtra("deviceId")));
                b.putBoolean("afterSetup", true);
                // success, replace to settings fragment
                ViewUtil.replaceFragment(getActivity(), new UbiSettingsFragment(), b);
            } else {
                ViewUtil.showOkDialog(getActivity(), null, result, null);
            }

            // dismiss progress dialog
            progressDialog.dismiss();
        }
    }
}
