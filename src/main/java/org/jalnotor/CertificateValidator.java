package org.jalnotor;

import eu.europa.esig.dss.spi.x509.CertificateSource;

import java.security.cert.X509Certificate;

import org.jalnotor.exceptions.CertificateValidationException;

/**
 * Interface to handle certificate validation.
 */
public interface CertificateValidator {

  /**
   * Validate certificate.
   *
   * @param certificate X509 certificate.
   */
  void validate(X509Certificate certificate) throws CertificateValidationException;

  /**
   * Get certificate source.
   *
   * @return certificate source.
   */
  CertificateSource getCertificateSource();

}
