/*
 * A preference screen that loads its items from R.xml.preferences and attaches click handlers to
 * several of them. It also listens to the default shared preferences and shows a toast naming any
 * setting that changes; the listener is registered in onCreate and removed in onDestroy. The two
 * background download items either signal the background download service or start it. The lock
 * screen item fixes or releases the activity's orientation. The file removal and sorting items
 * open single-choice dialogs that save the chosen index.
 */
package pl.raldefen.reader.fragment;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.renrator.android.pdfviewer.R;

import pl.raldefen.reader.ReaderApplication;
import pl.raldefen.reader.backgroundDownload.BackgroundDownloadService;
import pl.raldefen.reader.utils.ApplicationUtils;
import pl.raldefen.reader.utils.NetworkUtil;
import pl.raldefen.reader.utils.PrefUtils;

public class SettingsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener{

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
		prepareListeners();
	}
	
	@Override
	public void onDestroy() {
		PreferenceManager.getDefaultSharedPreferences(getActivity()).unregisterOnSharedPreferenceChangeListener(this);
		super.onDestroy();
	}
	
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// A change can arrive after the fragment has left its activity; the activity is needed
		// below for the resource lookup and the toast.
		if (isAdded() && getActivity() != null) {
			// The key is turned into a string resource name: PREFS_SORTING becomes
			// PREFS_SORTING_title, the same title resource the sorting dialog uses. Keys without a
			// positive resource id produce no toast.
			int titleResId = ApplicationUtils.getStringIdentifierFromName(getActivity(), key + "_title");
			if (titleResId > 0) {
				String title = getString(titleResId);
				Toast.makeText(getActivity(), getString(R.string.msg_settingsChanged) + " \"" + title + "\"", Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	private void prepareListeners() {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		preferences.registerOnSharedPreferenceChangeListener(this);
		
		Preference backgroundPref = findPreference("PREFS_BACKGROUND_DOWNLOAD");
		// Both background options run the same handler, which re-checks the network conditions and
		// updates the service to match.
		backgroundPref.setOnPreferenceClickListener(preference -> {
			stopBackgroundDownload();
			return true;
		});
		Preference backgroundWifiPref = findPreference("PREFS_BACKGROUND_WIFI_DOWNLOAD");
		backgroundWifiPref.setOnPreferenceClickListener(preference -> {
			stopBackgroundDownload();
			return true;
		});
		
		Preference orientationPref = findPreference("PREFS_LOCK_SCREEN");
		orientationPref.setOnPreferenceClickListener(preference -> {
			// The stored PREFS_LOCK_SCREEN value decides what happens. When it is on, the activity
			// is pinned to its current orientation, so a tablet held in landscape stays in
			// landscape. When it is off, orientation control goes back to the system.
			if(PrefUtils.getFromPrefs(getActivity().getApplicationContext(), "PREFS_LOCK_SCREEN", false)){
				if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
					getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				} else {
					getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				}
			} else{
				getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
			}
			return true;
		});
		
		Preference filesPref = findPreference("PREFS_REMOVE_FILES");
		filesPref.setOnPreferenceClickListener(preference -> {
			CharSequence[] links = {
					getString(R.string.alert_options_delete_files_week),
					getString(R.string.alert_options_delete_files_month),
					getString(R.string.alert_options_delete_files_3month),
					getString(R.string.alert_options_delete_files_disabled)
			};
			// The stored value is an index into links. The default of 3 selects the last entry,
			// the disabled option, so reordering the array would change what saved values mean.
			int selectedItem = PrefUtils.getFromPrefs(getActivity().getApplicationContext(), "PREFS_REMOVE_FILES", Integer.valueOf(3));
	         AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
	         builder.setTitle(R.string.PREFS_REMOVE_FILES_title);
	         builder.setSingleChoiceItems(links, selectedItem, (dialog, which) -> {
				// The clicked index is saved directly and the dialog closes, with no separate
				// confirm button.
				PrefUtils.saveIntegerToPrefs(getActivity(), "PREFS_REMOVE_FILES", which);
				dialog.dismiss();
			});
            AlertDialog alertDialog = builder.create();
            alertDialog.setCanceledOnTouchOutside(true);
            alertDialog.show();
            return true;
		});
		
		Preference sortPref = findPreference("PREFS_SORTING");
		sortPref.setOnPreferenceClickListener(preference -> {
			CharSequence[] links = {
					getString(R.string.sorting_date_desc),
					getString(R.string.sorting_name_asc),
					getString(R.string.sorting_price_asc),
					getString(R.string.sorting_name_desc),
					getString(R.string.sorting_price_desc)
			};
			// This is also an index into links. The default of 0 is the first entry, newest date
			// first.
			int selectedItem = PrefUtils.getFromPrefs(getActivity().getApplicationContext(), "PREFS_SORTING", Integer.valueOf(0));
	         AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
	         builder.setTitle(R.string.PREFS_SORTING_title);
	         builder.setSingleChoiceItems(links, selectedItem, (dialog, which) -> {
				PrefUtils.saveIntegerToPrefs(getActivity(), "PREFS_SORTING", which);
				dialog.dismiss();
			});
            AlertDialog alertDialog = builder.create();
            alertDialog.setCanceledOnTouchOutside(true);
            alertDialog.show();
            return true;
		});
	}
	
	
	/**
	 * When NetworkUtil allows background downloads, this tells a running service to continue
	 * (extra true) or starts BackgroundDownloadService if none is running. When downloads are not
	 * allowed, it only sends false, and only to a running service.
	 */
	private void stopBackgroundDownload() {
		ReaderApplication app = (ReaderApplication) getActivity().getApplication();
		if (NetworkUtil.canStartBackgroundDownload(getActivity().getApplicationContext())){
			if (app.isNotificationServiceRunning()){
	        	Intent broadcastIntent = new Intent();
	        	// A running service is reached by this broadcast rather than being started a
	        	// second time.
	        	broadcastIntent.setAction("BACKGROUND_ACTION");
	        	broadcastIntent.putExtra("DOWNLOAD_RUNNING_ACTION",	true); 
	        	getActivity().sendBroadcast(broadcastIntent);
			} else {
				Intent intentBack = new Intent(getActivity().getApplicationContext(), BackgroundDownloadService.class);
				getActivity().startService(intentBack);
			}
		} else {
			if (app.isNotificationServiceRunning()){
	        	Intent broadcastIntent = new Intent();
	        	broadcastIntent.setAction("BACKGROUND_ACTION");
	        	broadcastIntent.putExtra("DOWNLOAD_RUNNING_ACTION",	false); 
	        	getActivity().sendBroadcast(broadcastIntent);
			} 
		}
			
	}
	

}
