/*
 * The TLS socket adapter for Conscrypt's sockets.
 */
package unnamed;

public final class ConscryptTlsAdapter implements TlsSocketAdapter {
}
