/*
 * Stand-in for the device's WebView, as androidx.webkit's WebViewFeature asks it: this WebView
 * offers web message listeners, which Robolectric's WebView does not.
 */
package host;

import androidx.webkit.WebViewFeature;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(WebViewFeature.class)
public class ShadowWebViewFeature {
    @Implementation
    protected static boolean isFeatureSupported(String feature) {
        return WebViewFeature.WEB_MESSAGE_LISTENER.equals(feature);
    }
}
