/*
 * Lets a signed-in user change their password. onCreateView reads the profile fields from the
 * fragment arguments, reads the portal address and access token from shared preferences, and wires
 * the OK button. onClick requires all three password fields and a matching repetition before
 * doServerTask posts the profile fields with the new and old passwords as JSON to the settings
 * endpoint. The running task is kept so onStop can cancel it, and onServerTaskComplete hides the
 * spinner that doServerTask showed.
 */
package com.belranor.ubicc.dialog;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.github.rahatarmanahmed.cpv.CircularProgressView;
import com.belranor.ubicc.R;
import com.belranor.ubicc.common.utils.ViewUtil;
import com.belranor.ubicc.server.ServerTask;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class ChangePasswordDialog extends DialogFragment implements View.OnClickListener,
        ServerTask.ServerTaskCompleteListener {
    public final static String TAG = "ChangePasswordDialog";

    private CircularProgressView loadingSpinner;

    /**
     * Both are read in onCreateView from the shared preferences file; the request URL is built
     * from portalAddr, and accessToken is null when no token has been stored.
     */
    private String portalAddr;
    private String accessToken;

    /**
     * Filled from the arguments bundle with an empty string for each missing key, and left null
     * when the fragment has no arguments.
     */
    private String firstName;
    private String lastName;
    private String email;

    private EditText etOldPassword;
    private EditText etNewPassword;
    private EditText etRepeatPassword;

    /**
     * Null until the first request starts; holding the task lets onStop cancel it.
     */
    private AsyncTask mServerTask;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.dialog_change_password, container);
        // Window features must be requested before the dialog's content is set, which
        // DialogFragment does after onCreateView returns, so this call belongs here.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        if (getArguments() != null) {
            firstName = getArguments().getString("firstName", "");
            lastName = getArguments().getString("lastName", "");
            email = getArguments().getString("email", "");

            Log.i("TAG", "First Name: " + firstName + ", Last Name: " + lastName + ", Email: " + email);
        }

        // Get configuration.
        final SharedPreferences settings = getActivity().getSharedPreferences("com.belranor.ubicc.shared", Context.MODE_PRIVATE);
        portalAddr = settings.getString("portalAddr", "https://portal.vendor.example");
        accessToken = settings.getString("accessToken", null);

        loadingSpinner = (CircularProgressView) rootView.findViewById(R.id.loadingSpinner);

        etOldPassword = (EditText) rootView.findViewById(R.id.etOldPassword);
        etNewPassword = (EditText) rootView.findViewById(R.id.etNewPassword);
        etRepeatPassword = (EditText) rootView.findViewById(R.id.etRepeatPassword);

        Button btOk = (Button) rootView.findViewById(R.id.btOk);

        btOk.setOnClickListener(this);

        return rootView;
    }

    @Override
    public void onStop() {
        super.onStop();

        if(mServerTask != null) {
            mServerTask.cancel(true);
        }
    }

    @Override
    public void onClick(View view) {
        switch(view.getId()) {
            case R.id.btOk:
                // Empty fields are rejected before the match check, so the user sees the fill-in
                // message first; with new "abc" and repeat "abd" the mismatch toast appears and
                // nothing is sent.
                if(!etOldPassword.getText().toString().isEmpty() && !etNewPassword.getText().toString().isEmpty()
                        && !etRepeatPassword.getText().toString().isEmpty()) {
                    if(etNewPassword.getText().toString().equals(etRepeatPassword.getText().toString())) {
                        doServerTask();
                    } else {
                        Toast.makeText(getActivity(), getActivity().getResources().getString(
                                R.string.change_password_no_match_error), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(getActivity(), getActivity().getResources().getString(
                            R.string.change_password_validation_error), Toast.LENGTH_LONG).show();
                }

                break;
            default:
                break;
        }
    }

    @Override
    public void onServerTaskComplete(JSONObject result) {
        loadingSpinner.setVisibility(View.GONE);
    }

    /**
     * Attempt to change password using an asynchronous task.
     */
    private void doServerTask() {
        loadingSpinner.setVisibility(View.VISIBLE);

        List<NameValuePair> params = new ArrayList<NameValuePair>();

        // The token travels as a separate name/value parameter, while the settings themselves go
        // in the JSON body.
        params.add(new BasicNameValuePair("access_token", accessToken));

        JSONObject newSettings = new JSONObject();

        // If no arguments were given, put drops the keys whose values are null rather than sending
        // them; any exception here hides the spinner again and shows the generic error dialog
        // instead of starting the task.
        try {
            newSettings.put("firstName", firstName);
            newSettings.put("lastName", lastName);
            newSettings.put("email", email);
            newSettings.put("password", etNewPassword.getText().toString());
            newSettings.put("oldPassword", etOldPassword.getText().toString());

            mServerTask = new ServerTask(portalAddr + "/smartphone/settings", "POST", params,
                    newSettings, this).execute();
        } catch (Exception e) {
            loadingSpinner.setVisibility(View.GONE);
            ViewUtil.showOkDialog(getActivity(), null, getActivity().getResources().getString(
                    R.string.error_message), null);
        }
    }
}
