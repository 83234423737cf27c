package org.jalnotor;

import java.util.List;

import org.jalnotor.exceptions.JalnoTorException;

/**
 * Encapsulates containers by signature validation results.
 */
public interface ContainerValidationResult extends SignatureValidationResult {

  /**
   * @return list of container errors.
   */
  List<JalnoTorException> getContainerErrors();

  /**
   * @return list of container warnings.
   */
  List<JalnoTorException> getContainerWarnings();

}
