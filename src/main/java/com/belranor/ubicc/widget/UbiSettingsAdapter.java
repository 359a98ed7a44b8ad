/*
 * Builds a fixed six-row settings list in a RecyclerView, where a row's position alone picks its
 * editor: a name field, a timezone spinner, a place autocomplete with coordinates, a volume
 * slider, a voice choice and a voice-speed slider. The constructor loads the timezone string array
 * into a static field that the timezone holder reads when it is built, so an adapter must exist
 * before any timezone row is created. onBindViewHolder fills each widget from the row's UbiSetting
 * and attaches listeners that write user changes straight back into that same UbiSetting object,
 * so the caller's list ends up holding the edited values. Timezone entries are "name,code"
 * strings, and the two helpers at the end convert between the names shown in the spinner and the
 * stored codes.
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
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.belranor.ubicc.R;
import com.belranor.ubicc.entity.UbiSetting;
import com.belranor.ubicc.server.PlacesGeocode;

import java.util.ArrayList;
import java.util.List;

public class UbiSettingsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Row types double as list positions: item 0 must be the name setting, item 1 the timezone,
     * and so on up to item 5 for voice speed.
     */
    public static final int SETTING_NAME = 0;
    public static final int SETTING_TIMEZONE = 1;
    public static final int SETTING_GEOLOCATION = 2;
    public static final int SETTING_VOLUME = 3;
    public static final int SETTING_VOICE = 4;
    public static final int SETTING_VOICE_SPEED = 5;

    /**
     * Held by reference, not copied; the listeners attached in onBindViewHolder call setValue and
     * setExtra on these same UbiSetting objects.
     */
    private List<UbiSetting> items;

    private Context mContext;
    /**
     * Static, so it is shared by every adapter and replaced by the most recent constructor call;
     * each entry must contain a comma, because both halves are split at the first one.
     */
    private static String[] timezones;

    static class NameViewHolder extends RecyclerView.ViewHolder {
        public EditText etRoomName;
        /**
         * Kept on the holder so the next bind can remove the watcher that the previous bind
         * attached.
         */
        public TextWatcher watcher;

        public NameViewHolder(View itemView) {
            super(itemView);

            etRoomName = (EditText) itemView.findViewById(R.id.etRoomName);
        }
    }

    static class TimezoneViewHolder extends RecyclerView.ViewHolder {
        public Spinner spTimezones;

        /**
         * Builds the spinner choices once per holder: index 0 is the placeholder and array entry i
         * appears at index i + 1, which is why binding shifts the looked-up position by one. An
         * entry without a comma makes indexOf return -1, and substring then throws.
         */
        public TimezoneViewHolder(Context context, View itemView) {
            super(itemView);

            spTimezones = (Spinner) itemView.findViewById(R.id.dropdown);

            // Generate list of timezones
            List<String> timezoneValues = new ArrayList<>();
            timezoneValues.add("Select Timezone");
            for (int i = 0; i < timezones.length; i++) {
                // Keeps only the text before the first comma, so an entry "A,B" is listed as "A".
                timezoneValues.add(timezones[i].substring(0, timezones[i].indexOf(",")));
            }

            ArrayAdapter spinnerAdapter = new ArrayAdapter(context, android.R.layout.simple_spinner_item, timezoneValues);
            spTimezones.setAdapter(spinnerAdapter);
        }
    }

    static class GeolocationViewHolder extends RecyclerView.ViewHolder {
        public AutoCompleteTextView acGeolocation;
        public TextView tvCoordinates;

        public GeolocationViewHolder(View itemView) {
            super(itemView);

            acGeolocation = (AutoCompleteTextView) itemView.findViewById(R.id.acGeolocation);
            tvCoordinates = (TextView) itemView.findViewById(R.id.tvCoordinates);
        }
    }
    
    static class VolumeViewHolder extends RecyclerView.ViewHolder {
        public SeekBar sbVolume;
        public EditText etVolumeValue;

        public VolumeViewHolder(View itemView) {
            super(itemView);

            sbVolume = (SeekBar) itemView.findViewById(R.id.sbVolume);
            etVolumeValue = (EditText) itemView.findViewById(R.id.etVolumeValue);
        }
    }

    static class VoiceViewHolder extends RecyclerView.ViewHolder {
        public RadioGroup rgVoice;

        public VoiceViewHolder(View itemView) {
            super(itemView);

            rgVoice = (RadioGroup) itemView.findViewById(R.id.rgVoice);
        }
    }

    static class VoiceSpeedViewHolder extends RecyclerView.ViewHolder {
        public SeekBar sbVoiceSpeed;
        public EditText etVoiceSpeedValue;

        public VoiceSpeedViewHolder(View itemView) {
            super(itemView);

            sbVoiceSpeed = (SeekBar) itemView.findViewById(R.id.sbVoiceSpeed);
            etVoiceSpeedValue = (EditText) itemView.findViewById(R.id.etVoiceSpeedValue);
        }
    }

    /**
     * Must run before any timezone holder is created, since it fills the static timezones array
     * that holder reads.
     */
    public UbiSettingsAdapter(Context context, List<UbiSetting> items) {
        this.mContext = context;
        this.items = items;
        timezones = context.getResources().getStringArray(R.array.timezones_array);
    }

    @Override
    public int getItemViewType(int position) {
        // The type equals the position for 0 to 5; any later position falls back to SETTING_NAME,
        // so a seventh item would be shown as another name row.
        switch (position) {
            case SETTING_NAME:
                return SETTING_NAME;
            case SETTING_TIMEZONE:
                return SETTING_TIMEZONE;
            case SETTING_GEOLOCATION:
                return SETTING_GEOLOCATION;
            case SETTING_VOLUME:
                return SETTING_VOLUME;
            case SETTING_VOICE:
                return SETTING_VOICE;
            case SETTING_VOICE_SPEED:
                return SETTING_VOICE_SPEED;
        }
        return SETTING_NAME;
    }

    // Usually involves inflating a layout from XML and returning the holder
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder = null;
        View v;

        // Each case inflates into parent without attaching, leaving attachment to RecyclerView;
        // the default case is unreachable through getItemViewType, which returns only 0 to 5.
        switch(viewType) {
            case SETTING_NAME:
                v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.list_item_ubi_setting_name, parent, false);
                holder = new NameViewHolder(v);
                break;

            case SETTING_TIMEZONE:
                v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.list_item_ubi_setting_timezone, parent, false);
                // The spinner's adapter is built with the adapter's own context rather than the
                // parent's.
                holder = new TimezoneViewHolder(mContext, v);
                break;
            case SETTING_GEOLOCATION:
                v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.list_item_ubi_setting_geolocation, parent, false);
                holder = new GeolocationViewHolder(v);
                break;
            case SETTING_VOLUME:
                v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.list_item_ubi_setting_volume, parent, false);
                holder = new VolumeViewHolder(v);
                break;
            case SETTING_VOICE:
                v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.list_item_ubi_setting_voice, parent, false);
                holder = new VoiceViewHolder(v);
                break;
            case SETTING_VOICE_SPEED:
                v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.list_item_ubi_setting_voice_speed, parent, false);
                holder = new VoiceSpeedViewHolder(v);
                break;
            default:
                throw new RuntimeException("Type mismatch: " + viewType);
        }

        return holder;
    }

    // Involves populating data into the item through holder
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder h, int position) {
        // Get the data model based on position
        final UbiSetting s = items.get(position);
        // A final copy lets the anonymous listeners below reach the holder; s is captured the same
        // way, so each listener writes to the setting that was bound when it was attached.
        final RecyclerView.ViewHolder holder = h;
        int type = getItemViewType(position);

        switch(type) {
            case SETTING_NAME:
                // The watcher of an earlier bind is dropped first, so setText and later edits reach
                // only this row's setting.
                ((NameViewHolder) h).etRoomName.removeTextChangedListener(((NameViewHolder) h).watcher);
                ((NameViewHolder) h).etRoomName.setText(s.getValue() != null ? s.getValue(): "");
                ((NameViewHolder) h).etRoomName.addTextChangedListener(((NameViewHolder) h).watcher = new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }

                    @Override
                    public void afterTextChanged(Editable editable) {
                        // Runs on every change, including when the field is cleared, so an empty
                        // name is stored here even though the editor and focus handlers below skip
                        // empty text.
                        s.setValue(editable.toString());
                    }
                });
                ((NameViewHolder) h).etRoomName.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        // Fires on the Done action or an Enter key event; returning false leaves
                        // the event unconsumed, so the editor's default handling still runs.
                        if (actionId == EditorInfo.IME_ACTION_DONE || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                            String newValue = ((NameViewHolder) holder).etRoomName.getText().toString();
                            if (!newValue.isEmpty()) {
                                s.setValue(newValue);
                            }
                        }
                        return false;
                    }
                });
                ((NameViewHolder) h).etRoomName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        if (!hasFocus) {
                            String newValue = ((NameViewHolder) holder).etRoomName.getText().toString();
                            if (!newValue.isEmpty()) {
                                s.setValue(newValue);
                            }
                        }
                    }
                });
                break;

            // A null value shows the placeholder at index 0; a stored code is looked up in the
            // array and shifted past the placeholder.
            case SETTING_TIMEZONE:
                ((TimezoneViewHolder) h).spTimezones.setSelection((s.getValue() != null ? getTimzezonePositionByCode(s.getValue()) + 1 : 0));
                ((TimezoneViewHolder) h).spTimezones.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        // Converts the shown name back to its code; picking the placeholder
                        // matches no entry, so "0" is stored.
                        String clicked = ((TimezoneViewHolder) holder).spTimezones.getSelectedItem().toString();
                        s.setValue(timezoneNameToCode(clicked));
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });
                break;

            // A new suggestion adapter is attached on each bind, and the stored place text and
            // coordinates are restored into the field and the label.
            case SETTING_GEOLOCATION:
                ((GeolocationViewHolder) h).acGeolocation.setAdapter(new PlacesAutoCompleteAdapter(mContext, R.layout.list_item_geolocation));
                ((GeolocationViewHolder) h).acGeolocation.setText(s.getValue() != null ? s.getValue(): "");
                ((GeolocationViewHolder) h).tvCoordinates.setText(s.getExtra() != null ? s.getExtra(): "");
                ((GeolocationViewHolder) h).acGeolocation.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                        // The chosen suggestion's text becomes the value, and the string returned
                        // by PlacesGeocode is stored as the extra and shown, all inside the click
                        // callback.
                        String location = adapterView.getItemAtPosition(position).toString();
                        s.setValue(location);
                        String coordinates = new PlacesGeocode().getCoordinates(location);
                        s.setExtra(coordinates);
                        ((GeolocationViewHolder) holder).tvCoordinates.setText(coordinates);
                    }
                });
                break;

            // A missing value defaults to 75 for both the slider and the text; a stored value that
            // is not an integer makes parseInt throw NumberFormatException during binding.
            case SETTING_VOLUME:
                ((VolumeViewHolder) h).sbVolume.setProgress(s.getValue() != null ? Integer.parseInt(s.getValue()) : 75);
                ((VolumeViewHolder) h).etVolumeValue.setText(s.getValue() != null ? s.getValue(): "75");
                ((VolumeViewHolder) h).sbVolume.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        ((VolumeViewHolder) holder).etVolumeValue.setText(String.valueOf(progress));
                        // Slider moves keep the text and the stored value in step as decimal
                        // strings, for example progress 40 becomes "40".
                        s.setValue(Integer.toString(progress));
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }
                });
                ((VolumeViewHolder) h).etVolumeValue.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        // Same Done or Enter rule as the name field: the typed number is pushed
                        // into the slider and then stored as typed; empty text changes nothing,
                        // and non-numeric text makes parseInt throw.
                        if (actionId == EditorInfo.IME_ACTION_DONE || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                            String newValue = ((VolumeViewHolder) holder).etVolumeValue.getText().toString();
                            if (!newValue.isEmpty()) {
                                ((VolumeViewHolder) holder).sbVolume.setProgress(Integer.parseInt(newValue));
                                s.setValue(newValue);
                            }
                        }
                        return false;
                    }
                });
                ((VolumeViewHolder) h).etVolumeValue.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        // Losing focus commits the typed value the same way pressing Done does.
                        if (!hasFocus) {
                            String newValue = ((VolumeViewHolder) holder).etVolumeValue.getText().toString();
                            if (!newValue.isEmpty()) {
                                ((VolumeViewHolder) holder).sbVolume.setProgress(Integer.parseInt(newValue));
                                s.setValue(newValue);
                            }
                        }
                    }
                });
                break;

            // Only the exact string "ubi" selects rbUbi; null or any other value checks rbKendra.
            case SETTING_VOICE:
                ((VoiceViewHolder) h).rgVoice.check(s.getValue() != null && s.getValue().equals("ubi") ? R.id.rbUbi : R.id.rbKendra);
                ((VoiceViewHolder) h).rgVoice.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(RadioGroup group, int checkedId) {
                        // Any other checked id, such as -1 when the group is cleared, leaves the
                        // stored value unchanged.
                        switch (checkedId) {
                            case R.id.rbUbi:
                                s.setValue("ubi");
                                break;
                            case R.id.rbKendra:
                                s.setValue("kendra");
                                break;
                        }
                    }
                });
                break;

            // Same slider and text pairing as volume, with 10 as the default when no value is
            // stored.
            case SETTING_VOICE_SPEED:
                ((VoiceSpeedViewHolder) h).sbVoiceSpeed.setProgress(s.getValue() != null ? Integer.parseInt(s.getValue()) : 10);
                ((VoiceSpeedViewHolder) h).etVoiceSpeedValue.setText(s.getValue() != null ? s.getValue(): "10");
                ((VoiceSpeedViewHolder) h).sbVoiceSpeed.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        ((VoiceSpeedViewHolder) holder).etVoiceSpeedValue.setText(String.valueOf(progress));
                        s.setValue(Integer.toString(progress));
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }
                });
                ((VoiceSpeedViewHolder) h).etVoiceSpeedValue.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        if (actionId == EditorInfo.IME_ACTION_DONE || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                            String newValue = ((VoiceSpeedViewHolder) holder).etVoiceSpeedValue.getText().toString();
                            if (!newValue.isEmpty()) {
                                ((VoiceSpeedViewHolder) holder).sbVoiceSpeed.setProgress(Integer.parseInt(newValue));
                                s.setValue(newValue);
                            }
                        }
                        return false;
                    }
                });
                ((VoiceSpeedViewHolder) h).etVoiceSpeedValue.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        if (!hasFocus) {
                            String newValue = ((VoiceSpeedViewHolder) holder).etVoiceSpeedValue.getText().toString();
                            if (!newValue.isEmpty()) {
                                ((VoiceSpeedViewHolder) holder).sbVoiceSpeed.setProgress(Integer.parseInt(newValue));
                                s.setValue(newValue);
                            }
                        }
                    }
                });
                break;
        }
    }

    // Returns the total count of items in the list
    @Override
    public int getItemCount() {
        return items.size();
    }

    // Helper methods
    private int getTimzezonePositionByCode(String timezone){
        // Compares the part after the first comma with the code as it appears in the array;
        // returns -1 when nothing matches, so the spinner shows its placeholder.
        for (int i = 0; i < timezones.length; i++) {
            // The code part runs from just after the first comma to the end, so an entry "A,B,C"
            // is compared as "B,C".
            if(timezones[i].substring(timezones[i].indexOf(",") + 1, timezones[i].length()).equals(timezone)){
                return i;
            }
        }
        return -1;
    }

    /**
     * Inverse lookup: finds the first entry whose part before the first comma equals the spinner
     * text and returns the part after it; with no match it returns "0".
     */
    private String timezoneNameToCode(String timezoneName) {
        for (int i = 0; i < timezones.length; i++) {
            if(timezones[i].substring(0, timezones[i].indexOf(",")).equals(timezoneName)){
                String code = timezones[i].substring(timezones[i].indexOf(",") + 1, timezones[i].length());
                // Remove backslash escape characters
                code = code.replaceAll("\\\\", "");
                return code;
            }
        }
        return "0";
    }
}
