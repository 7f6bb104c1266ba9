/*
 * Stand-in for the device's WebView, as androidx.webkit's WebViewCompat asks it to keep web
 * message listeners. It keeps each listener under its WebView and bridge name, and postMessage
 * delivers a message to the newest one as a page's script would post it.
 */
package host;

import android.net.Uri;
import android.webkit.WebView;

import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.WebMessageCompat;
import androidx.webkit.WebViewCompat;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

@Implements(WebViewCompat.class)
public class ShadowWebViewCompat {
    private static final List<Registration> registrations = new ArrayList<>();

    /** One listener as the page's WebView holds it. */
    public static final class Registration {
        public final WebView webView;
        public final String jsObjectName;
        public final Set<String> allowedOriginRules;
        public final WebViewCompat.WebMessageListener listener;

        Registration(WebView webView, String jsObjectName, Set<String> allowedOriginRules,
                WebViewCompat.WebMessageListener listener) {
            this.webView = webView;
            this.jsObjectName = jsObjectName;
            this.allowedOriginRules = allowedOriginRules;
            this.listener = listener;
        }
    }

    @Implementation
    protected static synchronized void addWebMessageListener(WebView webView, String jsObjectName,
            Set<String> allowedOriginRules, WebViewCompat.WebMessageListener listener) {
        registrations.add(new Registration(webView, jsObjectName, allowedOriginRules, listener));
    }

    @Implementation
    protected static synchronized void removeWebMessageListener(WebView webView, String jsObjectName) {
        registrations.removeIf(r -> r.webView == webView && r.jsObjectName.equals(jsObjectName));
    }

    /** The newest listener still registered, or null. */
    public static synchronized Registration latest() {
        return registrations.isEmpty() ? null : registrations.get(registrations.size() - 1);
    }

    /** Posts data to the newest listener, from a frame of sourceOrigin; false if there is none. */
    public static boolean postMessage(String data, String sourceOrigin, boolean isMainFrame) {
        final Registration registration = latest();
        if (registration == null) {
            return false;
        }
        registration.listener.onPostMessage(registration.webView, new WebMessageCompat(data),
                Uri.parse(sourceOrigin), isMainFrame, new JavaScriptReplyProxy() {
                    @Override
                    public void postMessage(String message) {
                    }

                    @Override
                    public void postMessage(byte[] arrayBuffer) {
                    }
                });
        return true;
    }

    @Resetter
    public static synchronized void reset() {
        registrations.clear();
    }
}
