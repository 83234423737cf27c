/*
 * Registers the Bouncy Castle JCA provider with the JVM, so algorithm lookups by its provider name
 * succeed afterwards.
 */
package eu.garrevia.verifier;

import java.security.Security;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * Sets up the process for verification.
 */
public class ATVConfiguration {

    public static void init() {
        // Repeated init calls keep the provider already registered.
        if (Security.getProvider(BouncyCastleProvider.PROVIDER_NAME) == null) {
            Security.addProvider(new BouncyCastleProvider());
        }
    }
}
