package org.jalnotor;

import eu.europa.esig.dss.spi.x509.CertificateSource;

import java.io.FileFilter;
import java.nio.file.Path;

/**
 * Extension of DSS validator certificate source interface.
 */
public interface ExtendedCertificateSource extends CertificateSource {

  /**
   * Import certificates, CRL's, OCSP responses from given path.
   *
   * @param importFrom path to import from.
   */
  void importFromPath(Path importFrom);

  /**
   * Import certificates, CRL's, OCSP responses from given path.
   * Use given file filter to select input files.
   *
   * @param importFrom path to import from.
   * @param fileFilter file filter.
   */
  void importFromPath(Path importFrom, FileFilter fileFilter);

}
