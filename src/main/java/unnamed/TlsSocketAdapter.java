/*
 * Adapts the TLS sockets of one provider for the connection code.
 */
package unnamed;

public interface TlsSocketAdapter {
}
