/*
 * Binds the settings layout to the shared preferences. The checkbox starts from prefShowImages and
 * writes every change back. The font size row opens the shared font size dialog, which saves
 * prefFontSize itself.
 */
package com.solreno.android.app.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.solreno.android.app.R;
import com.solreno.android.app.SolrenoAndroid;

/**
 * The settings screen: "Show images" (prefShowImages) and "Font size" (prefFontSize, through the
 * font size dialog).
 */
public class SettingsFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings, container, false);

        CheckBox showImages = (CheckBox) view.findViewById(R.id.settings_show_images);
        // Default true matches the readers of this key, so an unset preference shows as checked.
        showImages.setChecked(SolrenoAndroid.sharedPrefs.getBoolean("prefShowImages", true));
        showImages.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // apply writes in the background; views built afterwards read the new value, as
                // the image test shows for list rows.
                SolrenoAndroid.sharedPrefs.edit().putBoolean("prefShowImages", isChecked).apply();
            }
        });

        view.findViewById(R.id.settings_font_size).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is shown over the hosting activity.
                SolrenoAndroid.showFontSizeDialog(getActivity(), null);
            }
        });

        return view;
    }
}
