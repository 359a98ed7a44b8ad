/*
 * Sends a password reset request for an entered e-mail address and reports the outcome. onClick
 * rejects only an empty field. doServerTask normalises the address, posts it as the loginName of a
 * JSON body to the forgot-password endpoint, and keeps the task so onStop can cancel it.
 * onServerTaskComplete reads status and result from the reply and shows a success alert whose OK
 * button closes this dialog, the server's message, or a generic error.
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

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class ForgotPasswordDialog extends DialogFragment implements View.OnClickListener,
        ServerTask.ServerTaskCompleteListener {
    public static final String TAG = "ForgotPasswordDialog";

    private CircularProgressView loadingSpinner;

    private String portalAddr;

    private EditText etEmail;

    private AsyncTask mServerTask;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.dialog_forgot_password, container);
        // Requested before the content is set, as window features require.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        // Get configuration.
        SharedPreferences settings = getActivity().getSharedPreferences("com.belranor.ubicc.shared", Context.MODE_PRIVATE);
        portalAddr = settings.getString("portalAddr", "https://portal.vendor.example");

        loadingSpinner = (CircularProgressView) rootView.findViewById(R.id.loadingSpinner);

        etEmail = (EditText) rootView.findViewById(R.id.etEmail);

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
                if(!etEmail.getText().toString().isEmpty()) {
                    doServerTask();
                } else {
                    Toast.makeText(getActivity(), getActivity().getResources().getString(
                            R.string.forgot_password_validation_error), Toast.LENGTH_LONG).show();
                }

                break;
            default:
                break;
        }
    }

    @Override
    public void onServerTaskComplete(JSONObject result) {
        loadingSpinner.setVisibility(View.GONE);

        // A reply without a status key, for example an empty object, goes straight to the generic
        // error.
        if(!result.has("status")) {
            ViewUtil.showOkDialog(getActivity(), null, getActivity().getResources().getString(
                    R.string.error_message), null);
        } else {
            try {
                // Status is matched with contains, so any status text containing OK counts as
                // success.
                if (result.getString("status").contains("OK")) {
                    String data = result.getString("result");
                    // The result field is itself a JSON array encoded as a string; for
                    // ["forgotpw_success"] the key is forgotpw_success, while a non-array or empty
                    // array throws and ends in the generic error.
                    String messageKey = new JSONArray(data).getString(0);

                    // Other keys under an OK status show nothing and leave the dialog open.
                    if (messageKey.contains("forgotpw_success")) {
                        ViewUtil.showOkDialog(getActivity(), null,
                                getActivity().getResources().getString(R.string.forgot_password_alert),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // This dialog closes only after the user confirms the
                                        // alert, so the form stays behind it until then.
                                        ForgotPasswordDialog.this.dismiss();
                                    }
                                });
                    }
                } else {
                    // For a failed status the result text, passed through StringUtil.trim, is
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
     * Attempt to send password reset request using an asynchronous task.
     */
    private void doServerTask() {
        loadingSpinner.setVisibility(View.VISIBLE);

        try {
            JSONObject payload = new JSONObject();

            // Trimmed and lowercased as LoginDialog does with the login name.
            payload.put("loginName", etEmail.getText().toString().trim().toLowerCase(Locale.ENGLISH));

            // No query parameters are passed; the address travels only in the JSON body.
            mServerTask = new ServerTask(portalAddr + "/smartphone/signup/forgotpw",
                    "POST", null, payload, this).execute();
        } catch (Exception e) {
            loadingSpinner.setVisibility(View.GONE);
            ViewUtil.showOkDialog(getActivity(), null, getActivity().getResources().getString(
                    R.string.error_message), null);
        }
    }
}
