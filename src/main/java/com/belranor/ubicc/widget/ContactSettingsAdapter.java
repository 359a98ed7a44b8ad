/*
 * Drives an editable contact form in a RecyclerView, one row per ContactSetting, where the row's
 * position picks its layout and holder. Text rows copy edits back into the bound setting's value,
 * and the pronunciation row also forwards speak-button taps to the listener. The mobile row pairs
 * a country spinner with a carrier spinner, both parsed from the carriers resource array; it
 * stores the country code as the setting's value and the carrier code as its extra. That array
 * sits in a static field filled by the constructor, so an adapter must be constructed before any
 * MobileInfoViewHolder is built, and all instances share the most recently loaded array.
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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.melnykov.fab.FloatingActionButton;
import com.belranor.ubicc.R;
import com.belranor.ubicc.entity.ContactSetting;

import java.util.ArrayList;
import java.util.List;

public class ContactSettingsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{

    /**
     * View types equal row positions, because getItemViewType maps positions 0 to 4 onto these
     * constants. The items list must therefore hold its settings in this order.
     */
    public static final int SETTING_NAME = 0;
    public static final int SETTING_PRONUNCIATION = 1;
    public static final int SETTING_PHONE_NUMBER = 2;
    public static final int SETTING_MOBILE_INFO = 3;
    public static final int SETTING_EMAIL = 4;

    private List<ContactSetting> items;
    private Context mContext;
    private OnContactSpeakPressedListener mSpeakCallback;
    /**
     * Each entry is read as a country name and a code split by the first colon, with the code
     * ending at the first comma, followed by comma-separated carrier name:code segments. Country
     * spinner position p stands for entry p-1, because position 0 is a placeholder.
     */
    private static String[] carrierStringArray;

    public ContactSettingsAdapter(Context context, List<ContactSetting> objects, OnContactSpeakPressedListener listener){
        this.mContext = context;
        this.items = objects;
        this.mSpeakCallback = listener;
        // Overwrites the static array for every instance. Holders created afterwards read it in
        // their constructors.
        carrierStringArray = context.getResources().getStringArray(R.array.carriers_array); // array from resources
    }

    public interface OnContactSpeakPressedListener{
        void onContactSpeakPressed();
    }

    /**
     * Inflates the layout for the view type. The mobile holder also gets the adapter's context
     * because it builds both spinner adapters at construction. An unknown type throws, though
     * getItemViewType only yields the five constants.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;
        View v;
        switch(viewType){
            case SETTING_NAME:
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_contact_setting_name, parent, false);
                holder = new NameViewHolder(v);
                break;
            case SETTING_PRONUNCIATION:
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_contact_setting_pronunciation, parent, false);
                holder = new PronunciationViewHolder(v);
                break;
            case SETTING_PHONE_NUMBER:
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_contact_setting_phone_number, parent, false);
                holder = new PhoneNumberViewHolder(v);
                break;
            case SETTING_MOBILE_INFO:
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_contact_setting_mobile_info, parent, false);
                holder = new MobileInfoViewHolder(mContext, v);
                break;
            case SETTING_EMAIL:
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_contact_setting_email, parent, false);
                holder = new EmailViewHolder(v);
                break;
            default:
                throw new RuntimeException("Type mismatch: "+viewType);
        }
        return holder;
    }


    /**
     * Binds the setting at this position into a possibly recycled holder. Every listener closes
     * over this cs and holder, and setting a listener replaces the one from the earlier bind. Text
     * rows have three write paths: the watcher stores every edit, including an emptied field,
     * while the editor-action and focus-loss listeners store only non-empty text.
     */
    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        final ContactSetting cs = items.get(position);
        switch(getItemViewType(position)){
            case SETTING_NAME:
                // The watcher of an earlier bind is dropped first, so setText and later edits reach
                // only this row's setting.
                ((NameViewHolder)holder).etContactName.removeTextChangedListener(((NameViewHolder)holder).watcher);
                ((NameViewHolder)holder).etContactName.setText(cs.getValue() != null ? cs.getValue() : "");
                ((NameViewHolder)holder).etContactName.addTextChangedListener(((NameViewHolder)holder).watcher = new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }

                    @Override
                    public void afterTextChanged(Editable editable) {
                        cs.setValue(editable.toString());
                    }
                });
                ((NameViewHolder)holder).etContactName.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                        if(i == EditorInfo.IME_ACTION_DONE || (keyEvent != null && keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER) ||
                                i == EditorInfo.IME_ACTION_SEND){
                            String newValue = ((NameViewHolder)holder).etContactName.getText().toString();
                            if(!newValue.isEmpty()){
                                cs.setValue(newValue);
                            }
                        }
                        // Returning false leaves the action unconsumed, so the editor's default
                        // handling still runs.
                        return false;
                    }
                });
                ((NameViewHolder)holder).etContactName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View view, boolean b) {
                        // Only losing focus (b false) writes; gaining focus stores nothing.
                        if(!b) {
                            String newValue = ((NameViewHolder)holder).etContactName.getText().toString();
                            if (!newValue.isEmpty()) {
                                cs.setValue(newValue);
                            }
                        }
                    }
                });
                break;
            // Same watcher swap and write paths as the name row, plus the speak button. The button
            // passes no data to the listener, and when mSpeakCallback is null a tap does nothing.
            case SETTING_PRONUNCIATION:
                ((PronunciationViewHolder)holder).etPronunciation.removeTextChangedListener(((PronunciationViewHolder)holder).watcher);
                ((PronunciationViewHolder)holder).etPronunciation.setText(cs.getValue() != null ? cs.getValue() : "");
                ((PronunciationViewHolder)holder).etPronunciation.addTextChangedListener(((PronunciationViewHolder)holder).watcher = new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }

                    @Override
                    public void afterTextChanged(Editable editable) {
                        cs.setValue(editable.toString());
                    }
                });
                ((PronunciationViewHolder)holder).etPronunciation.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                        if(i == EditorInfo.IME_ACTION_DONE || (keyEvent != null && keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER) ||
                                i == EditorInfo.IME_ACTION_SEND){
                            String newValue = ((PronunciationViewHolder)holder).etPronunciation.getText().toString();
                            if(!newValue.isEmpty()){
                                cs.setValue(newValue);
                            }
                        }
                        return false;
                    }
                });
                ((PronunciationViewHolder)holder).etPronunciation.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View view, boolean b) {
                        if(!b){
                            String newValue = ((PronunciationViewHolder)holder).etPronunciation.getText().toString();
                            if(!newValue.isEmpty()){
                                cs.setValue(newValue);
                            }
                        }
                    }
                });
                ((PronunciationViewHolder)holder).btSpeakName.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if(mSpeakCallback != null){
                            mSpeakCallback.onContactSpeakPressed();
                        }
                    }
                });
                break;
            // Phone row follows the same pattern; the text is stored exactly as typed, with no
            // format check.
            case SETTING_PHONE_NUMBER:
                ((PhoneNumberViewHolder)holder).etPhoneNumber.removeTextChangedListener(((PhoneNumberViewHolder)holder).watcher);
                ((PhoneNumberViewHolder)holder).etPhoneNumber.setText(cs.getValue() != null ? cs.getValue() : "");
                ((PhoneNumberViewHolder)holder).etPhoneNumber.addTextChangedListener(((PhoneNumberViewHolder)holder).watcher = new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }

                    @Override
                    public void afterTextChanged(Editable editable) {
                        cs.setValue(editable.toString());
                    }
                });
                ((PhoneNumberViewHolder)holder).etPhoneNumber.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                        if(i == EditorInfo.IME_ACTION_DONE || (keyEvent != null && keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER) ||
                                i == EditorInfo.IME_ACTION_SEND){
                            String newValue = ((PhoneNumberViewHolder)holder).etPhoneNumber.getText().toString();
                            if(!newValue.isEmpty()){
                                cs.setValue(newValue);
                            }
                        }
                        return false;
                    }
                });
                ((PhoneNumberViewHolder)holder).etPhoneNumber.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View view, boolean b) {
                        if(!b){
                            String newValue = ((PhoneNumberViewHolder)holder).etPhoneNumber.getText().toString();
                            if(!newValue.isEmpty()){
                                cs.setValue(newValue);
                            }
                        }
                    }
                });
                break;
            // The country spinner is positioned from the stored code, and an empty or unknown code
            // yields position 0, the placeholder. The carrier list is filled only by the country
            // listener, so carriers appear once a real country is selected.
            case SETTING_MOBILE_INFO:
                ((MobileInfoViewHolder)holder).spCountries.setSelection(
                        countryPositionByCode(cs.getValue() != null ? cs.getValue() : ""));
                ((MobileInfoViewHolder)holder).spCountries.setOnItemSelectedListener(
                        new AdapterView.OnItemSelectedListener() {

                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                        // Position 0 is the "select country" placeholder, so the country is
                        // cleared and the carrier spinner is left with only its placeholder.
                        if(i == 0){
                            cs.setValue("");
                            ((MobileInfoViewHolder)holder).carrierList.clear();
                            ((MobileInfoViewHolder)holder).carrierList.add(mContext.getResources().getString(R.string.select_carrier));
                            ((MobileInfoViewHolder)holder).carrierAdapter.notifyDataSetChanged();
                            ((MobileInfoViewHolder)holder).spCarriers.setSelection(0);
                        }
                        else {
                            // Looks the code up by the shown name rather than by position, so if
                            // two entries share a name, both resolve to the first one's code.
                            String countryCode =
                                    countryCodeByName(((MobileInfoViewHolder)holder).spCountries.getSelectedItem().toString());
                            // Stored before the carrier lookup below, which reads it back through
                            // cs.getValue() to find this country's entry.
                            cs.setValue(countryCode);
                            // Spinner position i maps to entry i-1; for example, choosing the
                            // first country (i = 1) reads carrierStringArray[0].
                            String[] carrierData = carrierStringArray[i - 1].split("[,]");
                            ((MobileInfoViewHolder)holder).carrierList.clear();
                            ((MobileInfoViewHolder)holder).carrierList.add(mContext.getResources().getString(R.string.select_carrier));
                            // Index 0 of the split is the country segment, so carriers start at j
                            // = 1. Each shown name is the text before its colon and keeps the
                            // character right after the comma. For an entry "X:x, Y:y" the list
                            // becomes the placeholder plus " Y", which carrierCodeByName later
                            // matches after trimming.
                            for (int j = 1; j < carrierData.length; j++) {
                                ((MobileInfoViewHolder)holder).carrierList.add(
                                        carrierData[j].substring(0, carrierData[j].indexOf(":")));
                            }
                            ((MobileInfoViewHolder)holder).carrierAdapter.notifyDataSetChanged(); // inform the carrier adapter that it has been updated
                            ((MobileInfoViewHolder)holder).spCarriers.setSelection(carrierPositionByCode(cs.getValue(), cs.getExtra()), true);
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {
                    }
                });
                ((MobileInfoViewHolder)holder).spCarriers.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                        // Position 0 is the carrier placeholder, so the extra is cleared.
                        if(i == 0){
                            cs.setExtra("");
                        }
                        else {
                            // A position above 0 exists only after a real country filled the
                            // carrier list, so the country position passed here is at least 1.
                            String carrierCode =
                                    carrierCodeByName(((MobileInfoViewHolder)holder).spCountries.getSelectedItemPosition(),
                                            ((MobileInfoViewHolder)holder).spCarriers.getSelectedItem().toString().trim());
                            cs.setExtra(carrierCode);
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {
                    }
                });
                break;
            case SETTING_EMAIL:
                ((EmailViewHolder)holder).etEmail.removeTextChangedListener(((EmailViewHolder)holder).watcher);
                ((EmailViewHolder)holder).etEmail.setText(cs.getValue() != null ? cs.getValue() : "");
                ((EmailViewHolder)holder).etEmail.addTextChangedListener(((EmailViewHolder)holder).watcher = new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }

                    @Override
                    public void afterTextChanged(Editable editable) {
                        cs.setValue(editable.toString());
                    }
                });
                ((EmailViewHolder)holder).etEmail.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                        if(i == EditorInfo.IME_ACTION_DONE || (keyEvent != null && keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER) ||
                                i == EditorInfo.IME_ACTION_SEND){
                            String newValue = ((EmailViewHolder)holder).etEmail.getText().toString();
                            if(!newValue.isEmpty()){
                                cs.setValue(newValue);
                            }
                        }
                        return false;
                    }
                });
                ((EmailViewHolder)holder).etEmail.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View view, boolean b) {
                        if(!b){
                            String newValue = ((EmailViewHolder)holder).etEmail.getText().toString();
                            if(!newValue.isEmpty()){
                                cs.setValue(newValue);
                            }
                        }
                    }
                });
                break;
        }
    }

    /**
     * Positions 0 to 4 return the constant of the same value, and any later position is treated as
     * a name row.
     */
    @Override
    public int getItemViewType(int position) {
        switch(position){
            case SETTING_NAME:
                return SETTING_NAME;
            case SETTING_PRONUNCIATION:
                return SETTING_PRONUNCIATION;
            case SETTING_PHONE_NUMBER:
                return SETTING_PHONE_NUMBER;
            case SETTING_MOBILE_INFO:
                return SETTING_MOBILE_INFO;
            case SETTING_EMAIL:
                return SETTING_EMAIL;
            default:
                return SETTING_NAME;
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Returns the index plus one of the entry whose code (between the first colon and the first
     * comma) equals the given code, which matches the country spinner's positions. No match,
     * including an empty code, returns 0, the placeholder. For example, a match at index 2 returns
     * 3.
     */
    private int countryPositionByCode(String country){
        int position = 0;
        for(int i = 0; i < carrierStringArray.length; i++){
            if(carrierStringArray[i].substring(carrierStringArray[i].indexOf(":") + 1, carrierStringArray[i].indexOf(","))
                    .equals(country)){
                position = i + 1;
                break;
            }
        }
        return position;
    }

    /**
     * Reverse lookup from the spinner text: compares the text before the first colon and returns
     * the code after it. If no entry matches, the result is "ca".
     */
    private String countryCodeByName(String country){
        String countryCode = "ca";
        // get the country code from the country name
        for(int i = 0; i < carrierStringArray.length; i++){
            if(carrierStringArray[i].substring(0, carrierStringArray[i].indexOf(":")).equals(country)){
                countryCode = carrierStringArray[i].substring(carrierStringArray[i].indexOf(":") + 1,
                        carrierStringArray[i].indexOf(","));
                break;
            }
        }
        return countryCode;
    }

    /**
     * Returns the carrier spinner position for a stored extra code within the given country's
     * entry. Split index j equals spinner position because the country segment and the placeholder
     * both sit at 0. No match, such as an empty extra, gives 0. The country code must match an
     * entry, since a 0 from countryPositionByCode would index -1.
     */
    private int carrierPositionByCode(String country, String carrier){
        int position = 0;
        String[] carrierData = carrierStringArray[countryPositionByCode(country) - 1].split(",");
        for(int j = 1; j < carrierData.length; j++){
            String data = carrierData[j].substring(carrierData[j].indexOf(":") + 1, carrierData[j].length());
            if(data.equals(carrier)){
                position = j;
                break;
            }
        }
        return position;
    }

    /**
     * An empty name is returned unchanged. Otherwise each carrier segment's name is taken from its
     * second character up to the colon and compared with the trimmed spinner text. The first match
     * yields the code after the colon, and no match yields an empty string. For example, segment "
     * Y:y" with name "Y" gives "y".
     */
    private String carrierCodeByName(int countryPosition, String carrier){
        if(!carrier.isEmpty()) {
            // get carrier code by carrier name
            String[] carrierData = carrierStringArray[countryPosition - 1].split(",");
            String carrierCode = "";
            for (int j = 1; j < carrierData.length; j++) {
                String carrierToMatch = carrierData[j].substring(1, carrierData[j].indexOf(":"));
                if (carrierToMatch.equals(carrier)) {
                    carrierCode = carrierData[j].substring(carrierData[j].indexOf(":") + 1, carrierData[j].length());
                    break;
                }
            }
            carrier = carrierCode;
        }
        return carrier;
    }

    static class NameViewHolder extends RecyclerView.ViewHolder{
        public EditText etContactName;
        /**
         * Holds the watcher from the last bind so the next bind can detach it before calling
         * setText. The same field serves the other text holders.
         */
        public TextWatcher watcher;

        public NameViewHolder(View itemView) {
            super(itemView);
            this.etContactName = (EditText)itemView.findViewById(R.id.etContactName);
        }
    }

    static class PronunciationViewHolder extends RecyclerView.ViewHolder{
        public EditText etPronunciation;
        public TextWatcher watcher;
        public FloatingActionButton btSpeakName;

        public PronunciationViewHolder(View itemView) {
            super(itemView);
            this.etPronunciation = (EditText)itemView.findViewById(R.id.etPronunciation);
            this.btSpeakName = (FloatingActionButton)itemView.findViewById(R.id.btSpeakName);
        }
    }

    static class PhoneNumberViewHolder extends RecyclerView.ViewHolder{
        public EditText etPhoneNumber;
        public TextWatcher watcher;

        public PhoneNumberViewHolder(View itemView) {
            super(itemView);
            this.etPhoneNumber = (EditText)itemView.findViewById(R.id.etPhoneNumber);
        }
    }

    /**
     * The country adapter is filled once, in array order, after the placeholder, so position p
     * names entry p-1.
     */
    static class MobileInfoViewHolder extends RecyclerView.ViewHolder{
        public Spinner spCountries;
        public Spinner spCarriers;
        /**
         * The carrier adapter wraps this list itself, which is why the bind code mutates it and
         * calls notifyDataSetChanged instead of setting a new adapter.
         */
        public List<String> carrierList;
        public ArrayAdapter<String> carrierAdapter;

        public MobileInfoViewHolder(Context context, View itemView) {
            super(itemView);
            this.spCountries = (Spinner)itemView.findViewById(R.id.spCountries);
            this.spCarriers = (Spinner)itemView.findViewById(R.id.spCarriers);
            // Create country adapter here-- Does not need to be updated
            List<String> countryList = new ArrayList<>();
            countryList.add(context.getResources().getString(R.string.select_country));
            for(int i = 0; i < carrierStringArray.length; i++){
                String[] data = carrierStringArray[i].split("[,]");
                countryList.add(data[0].substring(0, data[0].indexOf(":")));
            }
            this.spCountries.setAdapter(new ArrayAdapter<>(context,
                    android.R.layout.simple_spinner_item, countryList));

            // Create carrier adapter here, but with only default value-- Needs to be updated when user selects country
            this.carrierList = new ArrayList<>();
            this.carrierList.add(context.getResources().getString(R.string.select_carrier));
            this.carrierAdapter = new ArrayAdapter<>(context,
                    android.R.layout.simple_spinner_item, carrierList);
            this.spCarriers.setAdapter(carrierAdapter);
        }
    }

    static class EmailViewHolder extends RecyclerView.ViewHolder{
        public EditText etEmail;
        public TextWatcher watcher;

        public EmailViewHolder(View itemView) {
            super(itemView);
            this.etEmail = (EditText)itemView.findViewById(R.id.etEmail);
        }
    }
}
