/*
 * Stand-in for WeChat installed on the device. install puts a package of WeChat's name, signed
 * with WeChat's public certificate, on Robolectric's device, so that the WeChat SDK finds it.
 * replyToSignIn plays WeChat answering the app's newest sign-in request: it reads the request the
 * SDK sent, and sends the reply back through the SDK's own channel, as WeChat does.
 */
package host

import android.app.Application
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.os.Bundle
import com.tencent.mm.opensdk.channel.MMessageActV2
import com.tencent.mm.opensdk.constants.ConstantsAPI
import com.tencent.mm.opensdk.modelmsg.SendAuth
import org.robolectric.Shadows.shadowOf

object InstalledWeChat {
  const val PACKAGE = "com.tencent.mm"

  /** WeChat's signing certificate, which the SDK checks the installed package against. */
  private const val CERTIFICATE =
    "308202eb30820254a00302010202044d36f7a4300d06092a864886f70d01010505003081b9310b30090603550406130238363112301006" +
      "0355040813094775616e67646f6e673111300f060355040713085368656e7a68656e31353033060355040a132c54656e63656e742054" +
      "6563686e6f6c6f6779285368656e7a68656e2920436f6d70616e79204c696d69746564313a3038060355040b133154656e63656e7420" +
      "4775616e677a686f7520526573656172636820616e6420446576656c6f706d656e742043656e7465723110300e060355040313075465" +
      "6e63656e74301e170d3131303131393134333933325a170d3431303131313134333933325a3081b9310b30090603550406130238363112" +
      "3010060355040813094775616e67646f6e673111300f060355040713085368656e7a68656e31353033060355040a132c54656e63656e" +
      "7420546563686e6f6c6f6779285368656e7a68656e2920436f6d70616e79204c696d69746564313a3038060355040b133154656e6365" +
      "6e74204775616e677a686f7520526573656172636820616e6420446576656c6f706d656e742043656e7465723110300e06035504031307" +
      "54656e63656e7430819f300d06092a864886f70d010101050003818d0030818902818100c05f34b231b083fb1323670bfbe7bdab40c0" +
      "c0a6efc87ef2072a1ff0d60cc67c8edb0d0847f210bea6cbfaa241be70c86daf56be08b723c859e52428a064555d80db448cdcacc1aea2" +
      "501eba06f8bad12a4fa49d85cacd7abeb68945a5cb5e061629b52e3254c373550ee4e40cb7c8ae6f7a8151ccd8df582d446f39ae0c5e93" +
      "0203010001300d06092a864886f70d0101050500038181009c8d9d7f2f908c42081b4c764c377109a8b2c70582422125ce545842d5f520" +
      "aea69550b6bd8bfd94e987b75a3077eb04ad341f481aac266e89d3864456e69fba13df018acdc168b9a19dfd7ad9d9cc6f6ace57c74651" +
      "5f71234df3a053e33ba93ece5cd0fc15f3e389a3f365588a9fcb439e069d3629cd7732a13fff7b891499"

  fun install(application: Application) {
    val info = PackageInfo().apply {
      packageName = PACKAGE
      applicationInfo = ApplicationInfo().apply { packageName = PACKAGE }
      @Suppress("DEPRECATION")
      signatures = arrayOf(Signature(CERTIFICATE))
    }
    shadowOf(application.packageManager).installPackage(info)
  }

  /**
   * Answers the newest sign-in request the app sent to WeChat with [errCode] and [code], and
   * returns the intent WeChat sends back to the app; null when no request was sent.
   */
  fun replyToSignIn(application: Application, errCode: Int, code: String?): Intent? {
    val shadow = shadowOf(application)
    var request: Intent? = null
    while (true) {
      val next = shadow.nextStartedActivity ?: break
      if (next.component?.packageName == PACKAGE) request = next
    }
    val sent = SendAuth.Req(request?.extras ?: return null)
    val reply = SendAuth.Resp().apply {
      this.errCode = errCode
      this.code = code
      state = sent.state
      transaction = sent.transaction
    }
    val args = MMessageActV2.Args().apply {
      targetPkgName = application.packageName
      bundle = Bundle().also {
        reply.toBundle(it)
        // WeChat marks its messages with its token.
        it.putString(ConstantsAPI.Token.WX_TOKEN_KEY, ConstantsAPI.Token.WX_TOKEN_VALUE_MSG)
      }
    }
    MMessageActV2.send(application.createPackageContext(PACKAGE, 0), args)
    return shadow.nextStartedActivity
  }
}
