/*
 * Runs one WeChat sign-in at a time and settles its Expo promise once: with a code and state map,
 * with null for any cancel, or with a coded error. presentSignIn stores the promise and state,
 * then sends the SendAuth request. The SDK reply comes back through the callback activity into
 * handleCallbackIntent and then handleAuthResponse, which takes and clears the pending pair.
 * onHostPaused and onHostResumed spot a return to the app with no reply and, after a short delay,
 * resolve the pending promise as cancelled. Shared fields are touched only inside
 * synchronized(lock), and promises are settled after the lock is released.
 */
package cn.talrilix.system

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import expo.modules.kotlin.Promise
import expo.modules.kotlin.exception.CodedException

internal object WeChatAuthCoordinator {
  private val lock = Any()
  private val mainHandler = Handler(Looper.getMainLooper())

  /**
   * The client is cached per app id; registeredAppId also lets handleCallbackIntent rebuild it
   * when a callback arrives.
   */
  private var wxApi: IWXAPI? = null
  private var registeredAppId: String? = null
  /**
   * These two describe the one sign-in in flight, and clearing them under the lock is how a path
   * claims the promise so no other path settles it.
   */
  private var pendingPromise: Promise? = null
  private var pendingState: String? = null
  private var foregroundCancelRunnable: Runnable? = null
  /**
   * Set only by a pause while a request is pending, so a resume without leaving the app never arms
   * the cancel timer.
   */
  private var leftForegroundAfterLaunch = false

  /**
   * Callers must hold lock; removing the delayed cancel stops it from pre-empting a later reply or
   * a new request.
   */
  private fun cancelScheduledForegroundTimeoutLocked() {
    val r = foregroundCancelRunnable
    if (r != null) {
      mainHandler.removeCallbacks(r)
    }
    foregroundCancelRunnable = null
  }

  private fun ensureApi(context: Context, appId: String): IWXAPI {
    val appContext = context.applicationContext
    synchronized(lock) {
      val existing = wxApi
      // A different id replaces the cached client, e.g. a call with id B after id A registers B
      // and drops A's instance.
      if (existing == null || registeredAppId != appId) {
        val api = WXAPIFactory.createWXAPI(appContext, appId, true)
        api.registerApp(appId)
        registeredAppId = appId
        wxApi = api
        return api
      }
      return existing
    }
  }

  /** Host destroyed without delivering WeChat response — resolve cancel. */
  fun cancelPendingOnDestroy() {
    val p = synchronized(lock) {
      cancelScheduledForegroundTimeoutLocked()
      val pr = pendingPromise
      pendingPromise = null
      pendingState = null
      leftForegroundAfterLaunch = false
      pr
    }
    p?.resolve(null)
  }

  fun handleAuthResponse(resp: BaseResp) {
    if (resp !is SendAuth.Resp) {
      return
    }
    // The promise is claimed before the result is checked, so a reply that comes after a cancel or
    // timeout finds null and is ignored.
    val (promise, expectedState) = synchronized(lock) {
      cancelScheduledForegroundTimeoutLocked()
      val p = pendingPromise
      val st = pendingState
      pendingPromise = null
      pendingState = null
      leftForegroundAfterLaunch = false
      Pair(p, st)
    }
    if (promise == null) {
      return
    }
    when (resp.errCode) {
      BaseResp.ErrCode.ERR_OK -> {
        // A null or blank code becomes empty and is rejected below.
        val code = resp.code?.trim().orEmpty()
        val state = resp.state?.trim()
        if (code.isEmpty()) {
          promise.reject(
            CodedException("ERR_WECHAT_MISSING_CODE", "ERR_WECHAT_MISSING_CODE", null)
          )
          return
        }
        val effectiveState = if (expectedState.isNullOrEmpty()) null else expectedState
        // The check runs only when a non-empty state was stored; e.g. stored "abc" matches a
        // returned " abc " after trimming, but a missing returned state fails.
        if (!effectiveState.isNullOrEmpty() && state != effectiveState) {
          promise.reject(
            CodedException("ERR_WECHAT_STATE_MISMATCH", "ERR_WECHAT_STATE_MISMATCH", null)
          )
          return
        }
        // The returned state can only be null here when none was expected, so the fallback gives
        // the stored value.
        promise.resolve(
          mapOf(
            "code" to code,
            "state" to (state ?: expectedState),
          ),
        )
      }
      // User cancel and denial resolve null, the same result as a timeout or destroyed host.
      BaseResp.ErrCode.ERR_USER_CANCEL,
      BaseResp.ErrCode.ERR_AUTH_DENIED,
      -> promise.resolve(null)
      else ->
        promise.reject(
          CodedException(
            "ERR_WECHAT_AUTH_FAILED",
            "ERR_WECHAT_AUTH_FAILED:${resp.errCode}",
            null,
          ),
        )
    }
  }

  fun handleCallbackIntent(
    context: Context,
    intent: Intent?,
    handler: IWXAPIEventHandler,
  ): Boolean {
    if (intent == null) {
      return false
    }
    val appId = synchronized(lock) { registeredAppId }
    // Without an earlier registration there is no id to build the client, so the intent is left
    // unhandled.
    if (appId.isNullOrEmpty()) {
      return false
    }
    val api = ensureApi(context, appId)
    // An exception from the SDK counts as an unhandled intent.
    return runCatching { api.handleIntent(intent, handler) }.getOrDefault(false)
  }

  fun isWeChatInstalled(context: Context?, appIdRaw: String): Boolean {
    val appId = appIdRaw.trim()
    if (context == null || appId.isEmpty()) {
      return false
    }
    return runCatching {
      ensureApi(context, appId).isWXAppInstalled
    }.getOrDefault(false)
  }

  fun onHostPaused() {
    synchronized(lock) {
      if (pendingPromise != null) {
        leftForegroundAfterLaunch = true
      }
      cancelScheduledForegroundTimeoutLocked()
    }
  }

  fun onHostResumed() {
    synchronized(lock) {
      // The 800 ms delay gives a reply that arrives along with the resume time to claim the
      // promise and cancel this timer first.
      if (pendingPromise == null || !leftForegroundAfterLaunch) {
        return
      }
      cancelScheduledForegroundTimeoutLocked()
      // Back in the foreground with no response delivered: resolve as cancelled.
      val r = Runnable {
        val p = synchronized(lock) {
          // Claims the promise under the lock, so if a reply already took it there is nothing left
          // to resolve.
          foregroundCancelRunnable = null
          val pr = pendingPromise
          pendingPromise = null
          pendingState = null
          leftForegroundAfterLaunch = false
          pr
        }
        p?.resolve(null)
      }
      foregroundCancelRunnable = r
      mainHandler.postDelayed(r, 800L)
    }
  }

  fun presentSignIn(
    context: Context?,
    appId: String,
    state: String,
    promise: Promise,
  ) {
    val appId = appId.trim()
    val state = state.trim()
    if (context == null || appId.isEmpty() || state.isEmpty()) {
      promise.reject(
        CodedException("ERR_WECHAT_CONFIG_INVALID", "ERR_WECHAT_CONFIG_INVALID", null)
      )
      return
    }
    val api = ensureApi(context, appId)
    if (!api.isWXAppInstalled) {
      promise.reject(
        CodedException("ERR_WECHAT_NOT_INSTALLED", "ERR_WECHAT_NOT_INSTALLED", null)
      )
      return
    }
    // A new sign-in replaces any earlier one, which then resolves null as if cancelled.
    val previous = synchronized(lock) {
      cancelScheduledForegroundTimeoutLocked()
      val previous = pendingPromise
      pendingState = state
      pendingPromise = promise
      leftForegroundAfterLaunch = false
      previous
    }
    if (previous != null) {
      previous.resolve(null)
    }
    val req = SendAuth.Req().apply {
      scope = "snsapi_userinfo"
      this.state = state
    }
    // On failure, the promise is rolled back only if it is still pending; if something else
    // already claimed it, it is not rejected here.
    val ok = runCatching { api.sendReq(req) }.getOrDefault(false)
    if (!ok) {
      var send: Promise? = promise
      synchronized(lock) {
        if (pendingPromise === promise) {
          pendingPromise = null
          pendingState = null
          leftForegroundAfterLaunch = false
        } else {
          send = null
        }
      }
      send?.reject(
        CodedException("ERR_WECHAT_SEND_FAILED", "ERR_WECHAT_SEND_FAILED", null)
      )
    }
  }

}
