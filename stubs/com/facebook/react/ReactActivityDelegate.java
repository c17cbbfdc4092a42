// Stand-in for React Native's ReactActivityDelegate.
package com.facebook.react;

import android.app.Activity;
import android.os.Bundle;

/** Puts the React root for its component, from the application's React host, as the content. */
public class ReactActivityDelegate {
    private final Activity activity;
    private final String mainComponentName;

    public ReactActivityDelegate(Activity activity, String mainComponentName) {
        this.activity = activity;
        this.mainComponentName = mainComponentName;
    }

    public void onCreate(Bundle savedInstanceState) {
        if (ReactNativeApplicationEntryPoint.getLoadedReleaseLevel() == null) {
            throw new IllegalStateException("React Native was not loaded.");
        }
        ReactHost host = ((ReactApplication) activity.getApplication()).getReactHost();
        activity.setContentView(host.createRootView(activity, mainComponentName));
    }
}
