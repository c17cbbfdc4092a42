// Stand-in for expo-splash-screen's SplashScreenManager. The activity starts on the splash theme
// from the manifest; there is no splash animation here, so it moves straight on to the
// application's theme, as happens once the splash ends.
package expo.modules.splashscreen

import android.app.Activity

object SplashScreenManager {
  fun registerOnActivity(activity: Activity) {
    activity.setTheme(activity.applicationInfo.theme)
  }
}
