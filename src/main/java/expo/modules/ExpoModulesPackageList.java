/*
 * The app's autolinking list, as Expo's autolinking generates it: the module classes that Expo
 * creates for this app.
 */
package expo.modules;

import java.util.Arrays;
import java.util.List;

import cn.talrilix.captcha.TalriLixCaptchaModule;
import cn.talrilix.duplexaudio.TalriLixDuplexAudioModule;
import cn.talrilix.store.TalriLixStoreModule;
import cn.talrilix.system.TalriLixSystemModule;
import expo.modules.kotlin.modules.Module;

public class ExpoModulesPackageList {
    public List<Class<? extends Module>> getModulesList() {
        return Arrays.<Class<? extends Module>>asList(
                TalriLixCaptchaModule.class,
                TalriLixDuplexAudioModule.class,
                TalriLixStoreModule.class,
                TalriLixSystemModule.class);
    }
}
