/*
 * Offers a TLS socket adapter for Conscrypt sockets; the availability flag is checked first, so
 * isConscrypt is never reached when it is false.
 */
package unnamed;

import javax.net.ssl.SSLSocket;

import org.conscrypt.Conscrypt;

public final class ConscryptSocketFactory implements TlsAdapterFactory {
    @Override
    public final boolean isSupported(SSLSocket socket) {
        return ConscryptSupport.available && Conscrypt.isConscrypt(socket);
    }

    @Override
    public final TlsSocketAdapter createSocket(SSLSocket sslSocket) {
        return new ConscryptTlsAdapter();
    }
}
