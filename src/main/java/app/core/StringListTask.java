package app.core;

import java.util.List;

/**
 * Job wrapper.
 */
public final class StringListTask extends Task {
  final List<String>  items;
  final boolean       enabled;

  /**
   * Construct a task holding a list of strings.
   *
   * @param id Unique task ID.
   * @param items List of strings.
   */
  public StringListTask(long id, boolean enabled, List<String> items) {
    super(id);
    this.enabled = enabled;
    this.items = items;
  }

  @Override
  public final int getType() {
    // Type ID reported for this job.
    return 443312;
  }

  /**
   * There is nothing to stop: state and the cancelled flag stay as they are.
   */
  @Override
  public final void cancel() {
  }
}
