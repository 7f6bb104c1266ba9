/*
 * Stand-in for Expo's Queues: where an AsyncFunction runs.
 */
package expo.modules.kotlin.functions

enum class Queues {
  /** The modules' background queue, the default. */
  DEFAULT,
  /** The main looper, for work on views and dialogs. */
  MAIN,
}
