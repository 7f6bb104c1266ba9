/*
 * ConscryptSocketFactory on this JVM, outside Robolectric. Robolectric puts a Conscrypt of its own
 * first among the JVM's security providers, which the JDK's TLS cannot work with, so it is set
 * aside while the JDK socket is made.
 */
package unnamed

import java.security.Security
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket
import org.junit.Assert.assertFalse
import org.junit.Test

class ConscryptSocketFactoryTest {
  @Test
  fun jdkSocketsAreNotSupported() {
    val installed = Security.getProviders().withIndex().firstOrNull { it.value.name == "Conscrypt" }
    installed?.let { Security.removeProvider(it.value.name) }
    try {
      val jdk = SSLContext.getInstance("TLS", "SunJSSE").apply { init(null, null, null) }
      assertFalse(ConscryptSocketFactory().isSupported(jdk.socketFactory.createSocket() as SSLSocket))
    } finally {
      installed?.let { Security.insertProviderAt(it.value, it.index + 1) }
    }
  }
}
