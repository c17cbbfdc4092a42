// Stand-in for the entry point that React Native's build generates: loading reads the release
// level, as React Native's own loading does.
package com.facebook.react

import android.content.Context
import com.facebook.react.common.ReleaseLevel
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint

object ReactNativeApplicationEntryPoint {
  /** The release level React Native was loaded with; null until it is loaded. */
  @JvmStatic
  var loadedReleaseLevel: ReleaseLevel? = null
    private set

  fun loadReactNative(context: Context) {
    loadedReleaseLevel = DefaultNewArchitectureEntryPoint.releaseLevel
  }
}
