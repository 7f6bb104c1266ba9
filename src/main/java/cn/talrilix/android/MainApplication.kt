/*
 * Builds the application-wide React host from a fixed package list and configures native startup.
 * In onCreate it stores the release level in rm2.b and initializes SoLoader. It then uses the
 * stored level to pick a feature-flag override and turns on edge-to-edge. Lifecycle and
 * configuration events are forwarded to Expo's ApplicationLifecycleDispatcher.
 */
package cn.talrilix.android

import android.app.Application
import android.content.res.Configuration

import com.facebook.react.ReactApplication
import com.facebook.react.internal.featureflags.ReactNativeFeatureFlagsCxxInterop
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

import unnamed.e72
import unnamed.ew1
import unnamed.i02
import unnamed.j02
import unnamed.l02
import unnamed.oy1
import unnamed.px
import unnamed.qu1
import unnamed.rm2
import unnamed.u02
import unnamed.x91

class MainApplication : Application(), ReactApplication {

  /**
   * Any read of this property throws, so callers must go through reactHost instead.
   */
  val reactNativeHost: l02
    get() =
        throw RuntimeException(
            "You should not use ReactNativeHost directly in the New Architecture")

  /**
   * The host and its package list are built on first access and reused for the rest of the
   * process.
   */
  override val reactHost: oy1 by lazy {
    val packages =
        arrayListOf<u02>(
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
          e72.valueOf("stable".uppercase(Locale.ROOT))
        } catch (e: IllegalArgumentException) {
          e72.STABLE
        }
    rm2.b = releaseLevel
    try {
      // Initialize SoLoader with the merged native library mapping
      SoLoader.init(this, OpenSourceMergedSoMapping)
    } catch (e: IOException) {
      // An IOException is rethrown unchecked, so the application fails to start rather than
      // running without native libraries.
      throw RuntimeException(e)
    }
    // Feature flag overrides per release level
    when (rm2.b.ordinal) {
      0 -> {
        ReactNativeFeatureFlagsCxxInterop.override(j02(0))
      }
      1 -> {
        ReactNativeFeatureFlagsCxxInterop.override(i02(0))
      }
      2 -> {
        ReactNativeFeatureFlagsCxxInterop.override(i02(1))
      }
      else -> {
        // Any ordinal past 2 aborts startup.
        throw NoWhenBranchMatchedException()
      }
    }
    px.G()
    setEdgeToEdgeFeatureFlagOn()
    // Expo listeners are notified last, after native loading and flag setup are done.
    ApplicationLifecycleDispatcher.onApplicationCreate(this)
  }
}
