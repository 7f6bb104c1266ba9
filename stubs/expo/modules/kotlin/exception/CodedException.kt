/*
 * Stand-in for Expo's CodedException: an error that reaches JavaScript with its code.
 */
package expo.modules.kotlin.exception

open class CodedException(
  /** The code JavaScript sees, such as ERR_WECHAT_NOT_INSTALLED. */
  val code: String,
  message: String?,
  cause: Throwable?,
) : Exception(message, cause)
