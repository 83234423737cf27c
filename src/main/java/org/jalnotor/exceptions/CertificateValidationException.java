package org.jalnotor.exceptions;

/**
 * A certificate did not pass validation.
 */
public class CertificateValidationException extends JalnoTorException {

  public CertificateValidationException(String message) {
    super(message);
  }

}
