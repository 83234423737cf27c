package org.jalnotor;

/**
 * Certificate status interface.
 * Provides method to get status of certificate.
 */
public interface CertificateStatus {

  /**
   * Get status.
   *
   * @return status.
   */
  Object getStatus();

}
