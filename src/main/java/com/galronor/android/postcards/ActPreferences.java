/*
 * A settings activity whose only content is the preference hierarchy inflated from one XML
 * resource in onCreate, after the superclass has set the activity up.
 */
package com.galronor.android.postcards;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The settings screen that ZPC starts from the card manager's menu: the preferences of
 * R.xml.preferences (the payment method, the terms).
 */
public class ActPreferences extends PreferenceActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}
