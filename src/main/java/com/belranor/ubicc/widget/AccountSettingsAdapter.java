/*
 * Binds a list of account settings to a RecyclerView and picks each row's layout from its
 * position, not from the item. Positions one to four are first name, last name, change password
 * and portal address; position zero and any later position show the read-only email row. The three
 * editable rows write their text back into the bound AccountSetting objects, so the caller's list
 * holds the edits. The change-password row passes clicks to the callback given to the constructor.
 * Each editable holder keeps the TextWatcher from its last bind so a rebind can detach it before
 * the view is reused.
 */
package com.belranor.ubicc.widget;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.belranor.ubicc.R;
import com.belranor.ubicc.entity.AccountSetting;

import java.util.List;

public class AccountSettingsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * View-type codes that are also the fixed row positions in getItemViewType, so the items list
     * must be ordered to match.
     */
    public static final int SETTING_EMAIL_LOGIN = 0;
    public static final int SETTING_FIRST_NAME = 1;
    public static final int SETTING_LAST_NAME = 2;
    public static final int SETTING_CHANGE_PASSWORD = 3;
    public static final int SETTING_PORTAL_ADDRESS = 4;

    private Context mContext;
    /**
     * Held by reference from the caller; binds write edited values straight into these objects.
     */
    private List<AccountSetting> items;
    /**
     * May be null; the change-password click then does nothing.
     */
    private AccountSettingsCallbacks mCallback;

    public interface AccountSettingsCallbacks {
        void onChangePasswordClicked();
    }

    public AccountSettingsAdapter(Context context, List<AccountSetting> items, AccountSettingsCallbacks callback) {
        mContext = context;
        this.items = items;
        mCallback = callback;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder = null;
        // getItemViewType returns only these five codes, so the default throw is reached only if
        // that mapping changes.
        switch (viewType) {
            case SETTING_EMAIL_LOGIN:
                View viewLogin = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_account_setting_login, parent, false);
                holder = new EmailLoginViewHolder(viewLogin);
                break;
            case SETTING_FIRST_NAME:
                View viewFirstName = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_account_setting_first_name, parent, false);
                holder = new FirstNameViewHolder(viewFirstName);
                break;
            case SETTING_LAST_NAME:
                View viewLastName = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_account_setting_last_name, parent, false);
                holder = new LastNameViewHolder(viewLastName);
                break;
            case SETTING_CHANGE_PASSWORD:
                View viewChangePassword = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_account_setting_change_password, parent, false);
                holder = new ChangePasswordViewHolder(viewChangePassword);
                break;
            case SETTING_PORTAL_ADDRESS:
                View viewAddress = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_account_setting_portal_address, parent, false);
                holder = new PortalAddressViewHolder(viewAddress);
                break;
            default:
                throw new RuntimeException("Type mismatch: " + viewType);
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        // The item comes from the position and the holder type from getItemViewType, so the casts
        // below rely on the list order matching the constants.
        final AccountSetting s = items.get(position);

        switch (getItemViewType(position)) {
            case SETTING_EMAIL_LOGIN:
                ((EmailLoginViewHolder)holder).tvEmailLogin.setText(s.getValue() != null ? s.getValue() : "");
                break;
            case SETTING_FIRST_NAME:
                // The watcher of an earlier bind is dropped first, so setText and later edits reach
                // only this row's setting.
                ((FirstNameViewHolder)holder).etFirstName.removeTextChangedListener(((FirstNameViewHolder)holder).watcher);
                ((FirstNameViewHolder)holder).etFirstName.setText(s.getValue() != null ? s.getValue() : "");
                ((FirstNameViewHolder)holder).etFirstName.addTextChangedListener(((FirstNameViewHolder)holder).watcher = new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }

                    // Here s is the bound AccountSetting; the CharSequence parameters named s in
                    // the two empty callbacks hide it only inside those methods. Every edit is
                    // stored, even one that empties the field.
                    @Override
                    public void afterTextChanged(Editable editable) {
                        s.setValue(editable.toString());
                    }
                });
                ((FirstNameViewHolder)holder).etFirstName.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                        // Only Done, Send, or the Enter key commit the text;
                        // other editor actions change nothing here.
                        if (actionId == EditorInfo.IME_ACTION_DONE || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) ||
                                actionId == EditorInfo.IME_ACTION_SEND) {
                            // The watcher has already stored every edit, including an empty one;
                            // this stores the current text again only when it is not empty.
                            String newValue = ((FirstNameViewHolder)holder).etFirstName.getText().toString();
                            if (!newValue.isEmpty()) {
                                s.setValue(newValue);
                            }
                        }
                        // Returning false leaves the action unconsumed, so the keyboard's default
                        // handling still runs.
                        return false;
                    }
                });
                ((FirstNameViewHolder)holder).etFirstName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View view, boolean b) {
                        // Losing focus (b is false) commits the same way as the editor action;
                        // gaining focus changes nothing.
                        if (!b) {
                            String newValue = ((FirstNameViewHolder)holder).etFirstName.getText().toString();
                            if (!newValue.isEmpty()) {
                                s.setValue(newValue);
                            }
                        }
                    }
                });
                break;
            // Same sequence as the first-name row: detach the old watcher, set the text, then
            // attach a new watcher and commit handlers for this row's setting.
            case SETTING_LAST_NAME:
                ((LastNameViewHolder)holder).etLastName.removeTextChangedListener(((LastNameViewHolder)holder).watcher);
                ((LastNameViewHolder)holder).etLastName.setText(s.getValue() != null ? s.getValue() : "");
                ((LastNameViewHolder)holder).etLastName.addTextChangedListener(((LastNameViewHolder)holder).watcher = new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }

                    @Override
                    public void afterTextChanged(Editable editable) {
                        // As in the first-name watcher, s is the bound setting, and each edit is
                        // stored, even an empty one.
                        s.setValue(editable.toString());
                    }
                });
                ((LastNameViewHolder)holder).etLastName.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                        if (actionId == EditorInfo.IME_ACTION_DONE || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) ||
                                actionId == EditorInfo.IME_ACTION_SEND) {
                            String newValue = ((LastNameViewHolder)holder).etLastName.getText().toString();
                            if (!newValue.isEmpty()) {
                                s.setValue(newValue);
                            }
                        }
                        return false;
                    }
                });
                ((LastNameViewHolder)holder).etLastName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View view, boolean b) {
                        // Commits on focus loss only, and skips an empty field.
                        if (!b) {
                            String newValue = ((LastNameViewHolder)holder).etLastName.getText().toString();
                            if (!newValue.isEmpty()) {
                                s.setValue(newValue);
                            }
                        }
                    }
                });
                break;
            // The click handler reads mCallback when the button is clicked, not when the row is
            // bound.
            case SETTING_CHANGE_PASSWORD:
                ((ChangePasswordViewHolder)holder).btChangePassword.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (mCallback != null) {
                            mCallback.onChangePasswordClicked();
                        }
                    }
                });
                break;
            // Same pattern as the name rows; the address is stored exactly as typed, with no
            // trimming or checking here.
            case SETTING_PORTAL_ADDRESS:
                ((PortalAddressViewHolder)holder).etPortalAddress.removeTextChangedListener(((PortalAddressViewHolder)holder).watcher);
                ((PortalAddressViewHolder)holder).etPortalAddress.setText(s.getValue() != null ? s.getValue() : "");
                ((PortalAddressViewHolder)holder).etPortalAddress.addTextChangedListener(((PortalAddressViewHolder)holder).watcher = new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }

                    @Override
                    public void afterTextChanged(Editable editable) {
                        s.setValue(editable.toString());
                    }
                });
                ((PortalAddressViewHolder)holder).etPortalAddress.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                        if (actionId == EditorInfo.IME_ACTION_DONE || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) ||
                                actionId == EditorInfo.IME_ACTION_SEND) {
                            String newValue = ((PortalAddressViewHolder)holder).etPortalAddress.getText().toString();
                            if (!newValue.isEmpty()) {
                                s.setValue(newValue);
                            }
                        }
                        return false;
                    }
                });
                ((PortalAddressViewHolder)holder).etPortalAddress.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View view, boolean b) {
                        if (!b) {
                            String newValue = ((PortalAddressViewHolder) holder).etPortalAddress.getText().toString();
                            if (!newValue.isEmpty()) {
                                s.setValue(newValue);
                            }
                        }
                    }
                });
                break;
        }
    }

    @Override
    public int getItemViewType(int position) {
        // For example position 2 yields SETTING_LAST_NAME, while 0, 5 or any larger position falls
        // to SETTING_EMAIL_LOGIN.
        switch (position) {
            case SETTING_FIRST_NAME: return SETTING_FIRST_NAME;
            case SETTING_LAST_NAME: return SETTING_LAST_NAME;
            case SETTING_CHANGE_PASSWORD: return SETTING_CHANGE_PASSWORD;
            case SETTING_PORTAL_ADDRESS: return SETTING_PORTAL_ADDRESS;
            default: return SETTING_EMAIL_LOGIN;
        }
    }

    @Override
    public int getItemCount() {
        // Rows past index 4 still bind, each shown as an email row with its own item's value.
        return items.size();
    }

    /**
     * Holds the read-only email row; its view id is etEmailLogin, but it is used only as a
     * TextView.
     */
    static class EmailLoginViewHolder extends RecyclerView.ViewHolder {

        public TextView tvEmailLogin;

        public EmailLoginViewHolder(View itemView) {
            super(itemView);
            tvEmailLogin = (TextView) itemView.findViewById(R.id.etEmailLogin);
        }
    }

    static class FirstNameViewHolder extends RecyclerView.ViewHolder {

        public EditText etFirstName;

        /**
         * The watcher attached at the last bind, kept so the next bind can remove it; null until
         * the first bind.
         */
        public TextWatcher watcher;

        public FirstNameViewHolder(View itemView) {
            super(itemView);
            etFirstName = (EditText) itemView.findViewById(R.id.etFirstName);
        }
    }

    static class LastNameViewHolder extends RecyclerView.ViewHolder {

        public EditText etLastName;

        /**
         * Same role as the first-name holder's watcher.
         */
        public TextWatcher watcher;

        public LastNameViewHolder(View itemView) {
            super(itemView);
            etLastName = (EditText) itemView.findViewById(R.id.etLastName);
        }
    }

    /**
     * The button gets its click listener in onBindViewHolder, not here.
     */
    static class ChangePasswordViewHolder extends RecyclerView.ViewHolder {

        public Button btChangePassword;

        public ChangePasswordViewHolder(View itemView) {
            super(itemView);
            btChangePassword = (Button) itemView.findViewById(R.id.btChangePassword);
        }
    }

    static class PortalAddressViewHolder extends RecyclerView.ViewHolder {

        public EditText etPortalAddress;

        /**
         * Same role as the first-name holder's watcher.
         */
        public TextWatcher watcher;

        public PortalAddressViewHolder(View itemView) {
            super(itemView);
            etPortalAddress = (EditText) itemView.findViewById(R.id.etPortalAddress);
        }
    }

}
