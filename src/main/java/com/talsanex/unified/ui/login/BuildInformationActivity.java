/*
 * Shows a read-only preferences screen of build details. The activity only hosts
 * BuildInformationFragment. The fragment inflates the preference entries and then fills each
 * entry's summary from the app's manifest meta-data and its package version. The entries must be
 * added from the resource before populateBuildVersion runs, because that method finds them by key.
 */
package com.talsanex.unified.ui.login;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;

import com.talsanex.unified.R;

public class BuildInformationActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Replacing android.R.id.content puts the fragment into the activity's root content view,
        // so no layout file is needed.
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(android.R.id.content, new BuildInformationFragment());
        transaction.commit();
    }
    
    public static class BuildInformationFragment extends PreferenceFragment {
        
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
    
            addPreferencesFromResource(R.xml.build_information_preferences);
    
            populateBuildVersion();
        }
        
        private void populateBuildVersion() {
            Activity activity = getActivity();
            ApplicationInfo appInfo;
            try {
                // GET_META_DATA is needed for appInfo.metaData to be filled. Looking up the app's
                // own package name is not expected to fail, so a failure is rethrown unchecked.
                appInfo = activity.getPackageManager().getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
            } catch (PackageManager.NameNotFoundException e) {
                throw new RuntimeException(e);
            }
            
            Bundle metaData = appInfo.metaData;
            // Manifest meta-data values that parse as numbers are stored as integers, and
            // getString returns null for them, so the int is read instead. A version written as 42
            // shows as "42", and an absent key shows as "0". The build number below is read the
            // same way.
            String buildVersion = metaData.getString("carma.build.version") == null ?
                                  Integer.toString(metaData.getInt("carma.build.version")) :
                                  metaData.getString("carma.build.version");
            String repository = metaData.getString("carma.build.repository");
            String buildBranch = metaData.getString("carma.build.branch");
            String buildNumber = metaData.getString("carma.build.buildnumber") == null ?
                                 Integer.toString(metaData.getInt("carma.build.buildnumber")) :
                                 metaData.getString("carma.build.buildnumber");
            String jobName = metaData.getString("carma.build.job");
            
            String versionName;
            int versionCode;
            try {
                PackageInfo packageInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
                versionName = packageInfo.versionName;
                versionCode = packageInfo.versionCode;
            } catch (PackageManager.NameNotFoundException e) {
                throw new RuntimeException(e);
            }
    
            // The summary joins the package version with the meta-data build version. For example,
            // versionName 2.1, versionCode 57 and build version 310 give "2.1 (57) - 310".
            findPreference("BUILD_VERSION").setSummary(versionName + " (" + versionCode + ") - " + buildVersion);
            findPreference("BUILD_JOB").setSummary(jobName);
            findPreference("BUILD_NUMBER").setSummary(buildNumber);
            findPreference("BUILD_REPOSITORY").setSummary(repository);
            findPreference("BUILD_BRANCH").setSummary(buildBranch);
        }
    }
}
