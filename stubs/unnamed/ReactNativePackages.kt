/*
 * Stand-ins for the React Native packages in the app's list that it imports as x91, qu1 and ew1
 * (ew1 takes the variant the app passes). Their native modules run JavaScript-side features that
 * have no host here, so they make none.
 */
package unnamed

import com.facebook.react.ReactPackage

class x91 : ReactPackage

class qu1 : ReactPackage

class ew1(
  /** Which of the package's two variants the app asked for. */
  val variant: Int,
) : ReactPackage
