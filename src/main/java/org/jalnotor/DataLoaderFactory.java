package org.jalnotor;

import eu.europa.esig.dss.spi.client.http.DataLoader;

import java.io.Serializable;

/**
 * Used to create data loader class instances.
 */
public interface DataLoaderFactory extends Serializable {

  /**
   * Create data loader instance.
   *
   * @return data loader instance.
   */
  DataLoader create();

}
