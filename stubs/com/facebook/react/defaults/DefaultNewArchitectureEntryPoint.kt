// Stand-in for React Native's DefaultNewArchitectureEntryPoint.
package com.facebook.react.defaults

import com.facebook.react.common.ReleaseLevel

object DefaultNewArchitectureEntryPoint {
  /** Read when React Native loads, so the application must set it first. */
  lateinit var releaseLevel: ReleaseLevel

  val fabricEnabled: Boolean = true
}
