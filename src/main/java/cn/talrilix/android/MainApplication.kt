/*
 * Builds the application-wide React host from a fixed package list and configures native startup.
 * In onCreate it stores the release level in DefaultNewArchitectureEntryPoint and initializes
 * SoLoader. It then uses the stored level to pick a feature-flag override, loads the new
 * architecture's libraries and turns on edge-to-edge. Lifecycle and configuration events are
 * forwarded to Expo's ApplicationLifecycleDispatcher.
 */
package cn.talrilix.android

import android.app.Application
import android.content.res.Configuration

import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.react.common.ReleaseLevel
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.defaults.DefaultSoLoader
import com.facebook.react.internal.featureflags.ReactNativeFeatureFlagsCxxInterop
import com.facebook.react.internal.featureflags.ReactNativeFeatureFlagsOverrides_RNOSS_Canary_Android
import com.facebook.react.internal.featureflags.ReactNativeFeatureFlagsOverrides_RNOSS_Experimental_Android
import com.facebook.react.internal.featureflags.ReactNativeFeatureFlagsOverrides_RNOSS_Stable_Android
import com.facebook.react.soloader.OpenSourceMergedSoMapping
import com.facebook.react.views.view.setEdgeToEdgeFeatureFlagOn
import com.facebook.soloader.SoLoader
import com.horcrux.svg.SvgPackage
import com.swmansion.reanimated.ReanimatedPackage
import com.swmansion.worklets.WorkletsPackage

import expo.modules.ApplicationLifecycleDispatcher
import expo.modules.ExpoModulesPackage
import expo.modules.ExpoReactHostFactory

import java.io.IOException
import java.util.Locale

import unnamed.ew1
import unnamed.qu1
import unnamed.x91

class MainApplication : Application(), ReactApplication {

  /**
   * Any read of this property throws, so callers must go through reactHost instead.
   */
  val reactNativeHost: ReactNativeHost
    get() =
        throw RuntimeException(
            "You should not use ReactNativeHost directly in the New Architecture")

  /**
   * The host and its package list are built on first access and reused for the rest of the
   * process.
   */
  override val reactHost: ReactHost by lazy {
    val packages =
        arrayListOf<ReactPackage>(
            x91(),
            ExpoModulesPackage(),
            qu1(),
            ReanimatedPackage(),
            ew1(1),
            ew1(0),
            SvgPackage(),
            WorkletsPackage(),
        )

    ExpoReactHostFactory.getDefaultReactHost(applicationContext, packages)
  }

  override fun onConfigurationChanged(newConfig: Configuration) {
    super.onConfigurationChanged(newConfig)
    ApplicationLifecycleDispatcher.onConfigurationChanged(this, newConfig)
  }

  override fun onCreate() {
    super.onCreate()
    val releaseLevel =
        try {
          // The enum lookup is by constant name, so "stable" is uppercased with Locale.ROOT to
          // keep the result independent of the device locale. A failed lookup falls back to
          // STABLE.
          ReleaseLevel.valueOf("stable".uppercase(Locale.ROOT))
        } catch (e: IllegalArgumentException) {
          ReleaseLevel.STABLE
        }
    DefaultNewArchitectureEntryPoint.releaseLevel = releaseLevel
    try {
      // Initialize SoLoader with the merged native library mapping
      SoLoader.init(this, OpenSourceMergedSoMapping)
    } catch (e: IOException) {
      // An IOException is rethrown unchecked, so the application fails to start rather than
      // running without native libraries.
      throw RuntimeException(e)
    }
    // Feature flag overrides per release level
    when (DefaultNewArchitectureEntryPoint.releaseLevel.ordinal) {
      0 -> {
        ReactNativeFeatureFlagsCxxInterop.override(ReactNativeFeatureFlagsOverrides_RNOSS_Experimental_Android())
      }
      1 -> {
        ReactNativeFeatureFlagsCxxInterop.override(ReactNativeFeatureFlagsOverrides_RNOSS_Canary_Android())
      }
      2 -> {
        ReactNativeFeatureFlagsCxxInterop.override(ReactNativeFeatureFlagsOverrides_RNOSS_Stable_Android())
      }
      else -> {
        // Any ordinal past 2 aborts startup.
        throw NoWhenBranchMatchedException()
      }
    }
    DefaultSoLoader.maybeLoadSoLibrary()
    setEdgeToEdgeFeatureFlagOn()
    // Expo listeners are notified last, after native loading and flag setup are done.
    ApplicationLifecycleDispatcher.onApplicationCreate(this)
  }
}
