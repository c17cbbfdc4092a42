// Stand-in for Expo's ExpoReactHostFactory.
package expo.modules

import android.content.Context
import com.facebook.react.ReactHost
import com.facebook.react.ReactPackage

object ExpoReactHostFactory {
  /** No package brings native modules here, so the host needs none of them. */
  fun getDefaultReactHost(context: Context, packageList: List<ReactPackage>): ReactHost = ReactHost()
}
