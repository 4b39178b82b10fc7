/*
 * Builds the preference screen from R.xml.preferences and keeps its recording list in step with
 * MotionApplication. Picking an entry makes the recording with that id active. Entering a name in
 * the new-group field stores a new recording, makes it active and rebuilds the list so the entry
 * appears selected.
 */
package com.welnemex.application.motion.fragment;

import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import com.welnemex.application.motion.MotionApplication;
import com.welnemex.application.motion.R;
import com.welnemex.framework.android.database.RecordingEntity;

import java.util.List;

/**
 * Motion settings: sensitivities, auto-connect, export time format and the active recording.
 */
public class MotionSettingsFragment extends PreferenceFragment {
    public static final String TAG = "MotionSettingsFragment";
    private ListPreference recordingList;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
        final MotionApplication app = (MotionApplication) getActivity().getApplication();
        recordingList = (ListPreference) findPreference(getString(R.string.setting_recording_list));
        recordingList.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Entry values are the ids written by fillRecordingList, so the string parses back
                // to an int; with no matching id the active recording stays as it was, yet
                // returning true still saves the chosen value.
                int id = Integer.parseInt((String) newValue);
                for (RecordingEntity recording : app.getRecordings()) {
                    if (recording.getId() == id) {
                        app.setRecordingEntity(recording);
                    }
                }
                return true;
            }
        });
        EditTextPreference newGroup = (EditTextPreference) findPreference("com.welnemex.preference.create_new_recording_group");
        newGroup.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // The new recording becomes active before the list is rebuilt, so setValue in
                // fillRecordingList selects it.
                app.setRecordingEntity(app.writeRecordingEntity((String) newValue));
                fillRecordingList(app);
                // The name is not kept in the field; the next group starts empty.
                return false;
            }
        });
        fillRecordingList(app);
    }

    /**
     * Lists every stored recording by name, with its id as the value, and selects the active one.
     */
    private void fillRecordingList(MotionApplication app) {
        List<RecordingEntity> recordings = app.getRecordings();
        String[] names = new String[recordings.size()];
        String[] ids = new String[recordings.size()];
        // names and ids are filled at the same index, pairing each shown name with its id.
        for (int i = 0; i < names.length; i++) {
            names[i] = recordings.get(i).getName();
            ids[i] = String.valueOf(recordings.get(i).getId());
        }
        recordingList.setEntries(names);
        recordingList.setEntryValues(ids);
        // getActiveRecording must not return null here, or getId throws.
        recordingList.setValue(String.valueOf(app.getActiveRecording().getId()));
    }
}
