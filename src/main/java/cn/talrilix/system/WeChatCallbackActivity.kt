/*
 * Passes each WeChat callback intent to WeChatAuthCoordinator, with itself as the event handler so
 * onResp forwards the auth reply, and then closes at once with no transition animation.
 */
package cn.talrilix.system

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler

class WeChatCallbackActivity : Activity(), IWXAPIEventHandler {
  private fun finishSilently() {
    // The isFinishing guard stops a second finish when onResp and the onCreate or onNewIntent path
    // both call it.
    if (!isFinishing) {
      finish()
      overridePendingTransition(0, 0)
    }
  }

  public override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    WeChatAuthCoordinator.handleCallbackIntent(this, intent, this)
    finishSilently()
  }

  public override fun onNewIntent(intent: Intent?) {
    super.onNewIntent(intent)
    // setIntent keeps getIntent in step with the newest intent delivered.
    setIntent(intent)
    WeChatAuthCoordinator.handleCallbackIntent(this, intent, this)
    finishSilently()
  }

  override fun onReq(req: BaseReq) {
    // Silent — no main UI.
    finishSilently()
  }

  override fun onResp(resp: BaseResp) {
    WeChatAuthCoordinator.handleAuthResponse(resp)
    finishSilently()
  }

}
