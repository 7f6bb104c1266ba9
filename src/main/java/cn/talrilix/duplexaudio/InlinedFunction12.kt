/*
 * Checks the types of a two-element argument array.
 */
package cn.talrilix.duplexaudio

class InlinedFunction12 : Function1<Array<Any?>, Any> {
  // Both arguments must be strings; the call always answers false.
  override operator fun invoke(args: Array<Any?>): Any {
    // An array with fewer than two elements throws before any cast.
    val first = args[0]
    args[1] as String
    first as String
    return false
  }
}
