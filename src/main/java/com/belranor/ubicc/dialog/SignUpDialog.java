/*
 * Registers a new account. onClick requires all five fields to be filled and the password to equal
 * its confirmation. doServerTask then posts login name, first name, last name and password as JSON
 * to the signup endpoint and keeps the task so onStop can cancel it. onServerTaskComplete reads
 * status and result from the reply and shows one of three things: a success alert whose OK button
 * closes this dialog, the server's message for a failed status, or a generic error when the reply
 * cannot be read.
 */
package com.belranor.ubicc.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.github.rahatarmanahmed.cpv.CircularProgressView;
import com.belranor.ubicc.R;
import com.belranor.ubicc.common.utils.StringUtil;
import com.belranor.ubicc.common.utils.ViewUtil;
import com.belranor.ubicc.server.ServerTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class SignUpDialog extends DialogFragment implements View.OnClickListener,
        ServerTask.ServerTaskCompleteListener {
    public static final String TAG = "SignUpDialog";

    private CircularProgressView loadingSpinner;

    /**
     * Read from shared preferences in onCreateView; every request URL begins with it.
     */
    private String portalAddr;

    private EditText etEmail;
    private EditText etFirstName;
    private EditText etLastName;
    private EditText etPassword;
    private EditText etConfirmPassword;

    private AsyncTask mServerTask;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.dialog_signup, container);
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        // Get configuration.
        SharedPreferences settings = getActivity().getSharedPreferences("com.belranor.ubicc.shared", Context.MODE_PRIVATE);
        portalAddr = settings.getString("portalAddr", "https://portal.vendor.example");

        loadingSpinner = (CircularProgressView) rootView.findViewById(R.id.loadingSpinner);

        // The e-mail field is bound to the view with id etLoginName, and its text is sent as the
        // loginName.
        etEmail = (EditText) rootView.findViewById(R.id.etLoginName);
        etFirstName = (EditText) rootView.findViewById(R.id.etFirstName);
        etLastName = (EditText) rootView.findViewById(R.id.etLastName);
        etPassword = (EditText) rootView.findViewById(R.id.etPassword);
        etConfirmPassword = (EditText) rootView.findViewById(R.id.etConfirmPassword);

        Button btOk = (Button) rootView.findViewById(R.id.btOk);

        btOk.setOnClickListener(this);

        return rootView;
    }

    @Override
    public void onStop() {
        super.onStop();

        // mServerTask is null until the first submit; cancelling a task that has already finished
        // has no effect.
        if(mServerTask != null) {
            mServerTask.cancel(true);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btOk:
                if (!etEmail.getText().toString().isEmpty() && !etFirstName.getText().toString().isEmpty() &&
                        !etLastName.getText().toString().isEmpty() && !etPassword.getText().toString().isEmpty() &&
                        !etConfirmPassword.getText().toString().isEmpty()) {
                    // With password "secret1" and confirmation "secret2" the mismatch toast shows
                    // and no request is made; this check runs only after every field is non-empty.
                    if (etPassword.getText().toString().equals(etConfirmPassword.getText().toString())) {
                        doServerTask();
                    } else {
                        Toast.makeText(getActivity(), "Passwords must match", Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(getActivity(), "Please fill in all fields", Toast.LENGTH_LONG).show();
                }

                break;
            default:
                break;
        }
    }

    @Override
    public void onServerTaskComplete(JSONObject result) {
        loadingSpinner.setVisibility(View.GONE);

        // A reply missing status, such as an empty object, is treated as an error without looking
        // further.
        if(!result.has("status")) {
            ViewUtil.showOkDialog(getActivity(), null, getActivity().getResources().getString(
                    R.string.error_message), null);
        } else {
            try {
                // Any status text containing OK counts as success, not only an exact match.
                if (result.getString("status").contains("OK")) {
                    String data = result.getString("result");
                    // The result field holds a JSON array as a string; for ["signup_success"] the
                    // key is signup_success, and an empty or non-array value throws into the
                    // generic error branch.
                    String messageKey = new JSONArray(data).getString(0);

                    // An OK status with any other key shows nothing and leaves the form open.
                    if (messageKey.contains("signup_success")) {
                        ViewUtil.showOkDialog(getActivity(), null,
                                getActivity().getResources().getString(R.string.signup_alert),
                                new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                SignUpDialog.this.dismiss();
                            }
                        });
                    }
                } else {
                    // For a failed status the result text is passed through StringUtil.trim and
                    // shown as the message.
                    ViewUtil.showOkDialog(getActivity(), null,
                            StringUtil.trim(result.getString("result")), null);
                }
            } catch (Exception e) {
                ViewUtil.showOkDialog(getActivity(), null, getActivity().getResources().getString(
                        R.string.error_message), null);
            }
        }
    }

    /**
     * Attempt to register a new user using an asynchronous task.
     */
    private void doServerTask() {
        loadingSpinner.setVisibility(View.VISIBLE);

        try {
            // The confirmation field is not sent; it only serves the match check in onClick.
            JSONObject user = new JSONObject();

            user.put("loginName", etEmail.getText().toString());
            user.put("firstName", etFirstName.getText().toString());
            user.put("lastName", etLastName.getText().toString());
            user.put("password", etPassword.getText().toString());

            mServerTask = new ServerTask(portalAddr + "/smartphone/signup/", "POST", null, user, this).execute();
        } catch (Exception e) {
            // On any exception while building or starting the request, the spinner is hidden again
            // and the generic error is shown.
            loadingSpinner.setVisibility(View.GONE);
            ViewUtil.showOkDialog(getActivity(), null, getActivity().getResources().getString(
                    R.string.error_message), null);
        }
    }
}
