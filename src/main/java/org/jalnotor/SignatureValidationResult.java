package org.jalnotor;

/**
 * Result of a signature validation; implemented by the library's callers.
 */
public interface SignatureValidationResult {

}
