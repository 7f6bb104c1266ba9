/*
 * Stand-ins for React Native's feature-flag override sets, which the app imports as i02 and j02,
 * and for the entry point px that loads the new architecture once the flags are set.
 */
package unnamed

/** The canary (0) or stable (1) override set. */
data class i02(val variant: Int)

/** The experimental override set. */
data class j02(val variant: Int)

object px {
  /** True once the new architecture has been loaded. */
  var loaded = false
    private set

  @JvmStatic fun G() {
    loaded = true
  }
}
