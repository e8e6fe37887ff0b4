package app.util2;

import java.security.GeneralSecurityException;

/**
 * Checks the licence result that the pro package sends back, signed with the given algorithm over
 * this app's secret, package name and device id. The pro package's public key is not on this
 * machine, so no signature can be checked: every result is refused.
 */
public class LicenseVerifier {

    public LicenseVerifier(byte[] secret, String packageName, String deviceId) {
    }

    /** Would return the licensed value that the signed result carries; here it always refuses. */
    public String verify(String signed, String algorithm) throws GeneralSecurityException {
        throw new GeneralSecurityException("No licence key on this machine: the " + algorithm + " result is refused");
    }
}
