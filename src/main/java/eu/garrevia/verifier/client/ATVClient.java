package eu.garrevia.verifier.client;

/**
 * Checks a transaction against a TPL policy.
 */
public interface ATVClient {

    boolean verify(String policyPath, String transactionPath);
}
