/*
 * Whether Conscrypt can be used on this JVM: its classes load and its native library is there.
 */
package unnamed;

import org.conscrypt.Conscrypt;

public final class ConscryptSupport {
    public static final boolean available = probe();

    private ConscryptSupport() {
    }

    private static boolean probe() {
        try {
            return Conscrypt.isAvailable();
        } catch (Throwable e) {
            // A missing class or native library means Conscrypt is not usable here.
            return false;
        }
    }
}
