/*
 * Stand-in for React Native's ReleaseLevel, which the app imports as e72.
 */
package unnamed

enum class e72 {
  EXPERIMENTAL,
  CANARY,
  STABLE,
}
