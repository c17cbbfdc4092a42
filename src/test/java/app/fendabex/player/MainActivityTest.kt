/*
 * Launches MainActivity under Robolectric and checks the app's start-up wiring. The application
 * class, the loaded release level, the root view mounted for component "main", and the move from
 * the manifest's splash theme to the app theme must all be in place. It also checks back-press
 * handling at each API level and that a configuration change on the application reaches Expo
 * lifecycle listeners.
 */
package app.fendabex.player

import android.content.res.Configuration
import android.os.Build
import android.view.ViewGroup
import com.facebook.react.ReactNativeApplicationEntryPoint
import com.facebook.react.common.ReleaseLevel
import expo.modules.ApplicationLifecycleDispatcher
import expo.modules.ApplicationLifecycleListener
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
  @Test
  fun launchShowsTheReactRootForMainOnTheAppTheme() {
    // setup() takes the activity through create, start and resume, so its content is already set
    // when the assertions run.
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    assertTrue(activity.application is MainApplication)
    assertEquals(ReleaseLevel.STABLE, ReactNativeApplicationEntryPoint.loadedReleaseLevel)
    val content = activity.findViewById<ViewGroup>(android.R.id.content)!!
    // Each root view is tagged with its module name, so the tag shows which component was mounted.
    assertEquals("main", content.getChildAt(0).tag)
    // The manifest declares the splash theme, while the theme in use after creation is AppTheme.
    assertEquals(R.style.Theme_App_SplashScreen, activity.packageManager.getActivityInfo(activity.componentName, 0).theme)
    assertEquals(R.style.AppTheme, activity.themeResId)
  }

  @Test
  fun backFinishesAboveApi30AndMovesTheTaskBackAtApi30() {
    val finishing = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    finishing.onBackPressed()
    assertTrue(finishing.isFinishing)

    // SDK_INT is forced to R (API 30) only for the second activity. The first activity ran at the
    // test's default level.
    ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.R)
    val movedBack = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    movedBack.onBackPressed()
    // At API 30, back moves the task to the background instead of finishing the activity.
    assertFalse(movedBack.isFinishing)
  }

  @Test
  fun configurationChangeReachesExpoLifecycleListeners() {
    val application = RuntimeEnvironment.getApplication()
    val received = mutableListOf<Configuration>()
    // listeners is a shared list. received.single() proves the change was delivered exactly once.
    ApplicationLifecycleDispatcher.listeners += object : ApplicationLifecycleListener {
      override fun onConfigurationChanged(newConfig: Configuration) {
        received += newConfig
      }
    }
    val newConfig = Configuration(application.resources.configuration)

    // Calling the application's handler directly tests the path from MainApplication to the
    // dispatcher without a real configuration change.
    application.onConfigurationChanged(newConfig)

    // assertSame requires the listener to get the same instance that was passed in.
    assertSame(newConfig, received.single())
  }
}
