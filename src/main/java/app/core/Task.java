package app.core;

/**
 * Base class for all work tasks.
 */
public abstract class Task {
  public static enum TaskState {
    NOT_STARTED,
    IN_PROGRESS,
    CANCELLED,
    COMPLETED
  }

  public final long     id;
  public int            progress;
  public TaskState      state;
  public long           processed;
  public long           total;
  /**
   * Starts false unless the two-argument constructor sets it.
   */
  volatile boolean      cancelled;
  RetryPolicy           retryPolicy;

  /**
   * Constructor. Initializes a task to not started, and with no progress.
   * @param id Unique task ID.
   */
  public Task(long id) {
    this.processed  = 0;
    this.id         = id;
    this.state      = TaskState.NOT_STARTED;
    this.total      = 0;
    this.progress   = 0;
    // Each task gets its own RetryPolicy.
    this.retryPolicy = new RetryPolicy();
    this.cancelled  = false;
  }

  /**
   * Same as Task(long), but with an initial cancelled flag.
   */
  public Task(long id, boolean cancelled) {
    this(id);
    this.cancelled = cancelled;
  }

  /**
   * Return the unique identifier for this kind of task.
   * @return Task type ID.
   */
  public abstract int getType();

  /**
   * Cancel the task.
   */
  public abstract void cancel();
}
