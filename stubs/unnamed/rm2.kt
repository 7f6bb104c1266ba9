/*
 * Stand-in for React Native's build configuration, which the app imports as rm2: b holds the
 * release level the app stores at start.
 */
package unnamed

object rm2 {
  /** The release level; the app sets it before choosing the feature flags. */
  @JvmField var b: e72 = e72.STABLE
}
