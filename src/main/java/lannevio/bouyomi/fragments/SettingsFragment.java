/*
 * Shows the preferences screen from R.xml.preferences and reacts to changes while it is on screen.
 * The change listener is registered in onResume and removed in onPause, so only edits made while
 * the fragment is resumed are seen. Changing orientation or reader type into landscape with the
 * stitcher shows an advisory dialog; changing the scraper key passes the new value to
 * CatalogManager.setScraper. refreshPreferences then runs unless the dialog branch found no main
 * activity.
 */
package lannevio.bouyomi.fragments;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.preference.PreferenceFragmentCompat;

import lannevio.bouyomi.CatalogManager;
import lannevio.bouyomi.R;

public class SettingsFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener
{
    @Override
    public void onPause() {
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.preferences);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Both keys lead to the same check, so the warning appears whichever of the two was
        // changed second; the empty default makes a missing value match neither string.
        if (key.equals("reader_orientation") || key.equals("reader_type")) {
            // The stitcher reader is advised against in landscape orientation
            if (sharedPreferences.getString("reader_orientation", "").equals("Landscape") &&
                    sharedPreferences.getString("reader_type", "").equals("Stitcher")) {
                if (CatalogManager.getInstance().mainActivity == null) {
                    // Returning here also skips refreshPreferences at the end.
                    return;
                }
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(CatalogManager.getInstance().mainActivity);
                dialogBuilder.setMessage(R.string.stitcher_recommendation);
                AlertDialog dialog = dialogBuilder.create();
                dialog.show();
            }
        } else if (key.equals("scraper")) {
            // Falls back to an empty string if the key has no value.
            CatalogManager.getInstance().setScraper(sharedPreferences.getString(key, ""));
        }
        // Runs for every changed key, including keys not handled above.
        CatalogManager.getInstance().refreshPreferences();
    }
}
