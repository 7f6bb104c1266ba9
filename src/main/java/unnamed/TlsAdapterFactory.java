/*
 * Makes a TLS socket adapter for the sockets of one TLS provider.
 */
package unnamed;

import javax.net.ssl.SSLSocket;

public interface TlsAdapterFactory {
    boolean isSupported(SSLSocket socket);

    TlsSocketAdapter createSocket(SSLSocket sslSocket);
}
