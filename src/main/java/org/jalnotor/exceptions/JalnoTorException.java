package org.jalnotor.exceptions;

/**
 * Base of the library's errors and warnings.
 */
public class JalnoTorException extends Exception {

  public JalnoTorException(String message) {
    super(message);
  }

}
