/*
 * Composite scan task over the given engines, built with a zero byte flag and reporting type 7.
 */
package app.core;

import java.util.List;

public final class FullScan extends CompositeScanTask {
  public FullScan(long id, boolean isManual, List<ScanEngine> engines) {
    super(id, isManual, engines, (byte) 0);
  }

  /**
   * Return job type.
   */
  @Override
  public final int getType() {
    return 7;
  }
}
