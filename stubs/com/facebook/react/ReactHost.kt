// Stand-ins for React Native's host classes. React Native needs native libraries built for
// Android devices and a JavaScript bundle, neither of which runs here.
package com.facebook.react

import android.app.Application
import android.content.Context
import android.view.View
import android.widget.FrameLayout

/** An application that owns a React host. */
interface ReactApplication {
  val reactHost: ReactHost
}

/** A native package that autolinking would add to the host. */
interface ReactPackage

/** What autolinking generates: no native packages are linked in this app. */
class PackageList(application: Application) {
  val packages: ArrayList<ReactPackage> = ArrayList()
}

/** Hosts React surfaces. No JavaScript runs here, so each surface is an empty root view. */
class ReactHost {
  /** The root for [moduleName], tagged with that name. */
  fun createRootView(context: Context, moduleName: String): View =
    FrameLayout(context).apply { tag = moduleName }
}
