/*
 * Collects a login name and password and exchanges them for an access token through OAuth2Client,
 * which reports back through onFinishAuthentication. On success the hosting activity is finished
 * and MainActivity started; on failure the response text is shown. The links beneath the form open
 * ForgotPasswordDialog or SignUpDialog on the activity's fragment manager, or open a web page in a
 * browser. Any dismissal of this dialog also finishes the hosting activity.
 */
package com.belranor.ubicc.dialog;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.github.rahatarmanahmed.cpv.CircularProgressView;
import com.belranor.ubicc.R;
import com.belranor.ubicc.activity.MainActivity;
import com.belranor.ubicc.common.utils.ViewUtil;
import com.belranor.ubicc.server.OAuth2Client;

import java.util.Locale;

public class LoginDialog extends DialogFragment implements View.OnClickListener,
        OAuth2Client.OAuth2AuthenticationListener {

    public final static String TAG = "LoginDialog";

    private CircularProgressView loadingSpinner;

    private EditText etLoginName;
    private EditText etPassword;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.dialog_login, container);
        getDialog().setTitle(getResources().getString(R.string.login_portal));

        loadingSpinner = (CircularProgressView) rootView.findViewById(R.id.loadingSpinner);

        etLoginName = (EditText) rootView.findViewById(R.id.etLoginName);
        etPassword = (EditText) rootView.findViewById(R.id.etPassword);

        TextView tvForgotPassword = (TextView) rootView.findViewById(R.id.tvForgotPassword);
        Button btSignIn = (Button) rootView.findViewById(R.id.btSignIn);
        TextView tvNeedAccount = (TextView) rootView.findViewById(R.id.tvNeedAccount);
        TextView tvNeedUbi = (TextView) rootView.findViewById(R.id.tvNeedUbi);

        btSignIn.setOnClickListener(this);
        tvForgotPassword.setOnClickListener(this);
        tvNeedAccount.setOnClickListener(this);
        tvNeedUbi.setOnClickListener(this);

        return rootView;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Because this runs on every dismissal, closing the login form without signing in also
        // closes the activity that shows it.
        super.onDismiss(dialog);

        // Finish the hosting activity.
        getActivity().finish();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btSignIn:
                if (!etLoginName.getText().toString().isEmpty() && !etPassword.getText().toString().isEmpty()) {
                    doAuthTask();
                } else {
                    Toast.makeText(getActivity(), getActivity().getResources().getString(
                            R.string.login_validation_error), Toast.LENGTH_LONG).show();
                }

                break;
            case R.id.tvForgotPassword:
                // The new dialogs are shown on top rather than replacing this one, so the user
                // returns to the login form when they close.
                ForgotPasswordDialog forgotPasswordDialog = new ForgotPasswordDialog();

                forgotPasswordDialog.show(getActivity().getSupportFragmentManager(),
                        ForgotPasswordDialog.TAG);

                break;
            case R.id.tvNeedAccount:
                SignUpDialog signUpDialog = new SignUpDialog();

                signUpDialog.show(getActivity().getSupportFragmentManager(), SignUpDialog.TAG);

                break;
            case R.id.tvNeedUbi:
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.vendor.example"));

                startActivity(intent);

                break;
            default:
                break;
        }
    }

    @Override
    public void onFinishAuthentication(boolean isAuthenticated, String response) {
        // The spinner is hidden first so it does not stay visible whichever branch runs.
        loadingSpinner.setVisibility(View.GONE);

        if (isAuthenticated) {
            dismiss();
            // The activity is finished before MainActivity starts, so pressing back from
            // MainActivity does not return to this login screen.
            getActivity().finish();

            Intent intent = new Intent(getActivity(), MainActivity.class);

            startActivity(intent);
        } else {
            // On failure the response string from OAuth2Client is shown as the message and the
            // form stays open for another try.
            ViewUtil.showOkDialog(getActivity(), null, response, null);
        }
    }

    /**
     * Attempt to obtain an access token with the entered credentials.
     */
    private void doAuthTask() {
        loadingSpinner.setVisibility(View.VISIBLE);

        OAuth2Client oauth2Client = new OAuth2Client(getActivity(), this);

        // The login name is trimmed and lowercased with Locale.ENGLISH, so "Bob " and "bob" reach
        // the server as the same name regardless of device language; the password is left as
        // typed.
        oauth2Client.getAccessToken(etLoginName.getText().toString().trim().toLowerCase(Locale.ENGLISH),
                etPassword.getText().toString());
    }
}
