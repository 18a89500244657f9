package app.core;

import android.content.Context;

import com.telteno.ufo.Infection;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The scanner: runs scan tasks target by target. Each NextTarget goes through
 * ScanEngine.createTarget and then ScanController.scan, which uses the reputation cache and
 * the lookup service. Runs are synchronous: call run or scan on a worker thread, and cancel
 * from any thread.
 */
public final class ScanCore {
    /** When true, services skip the platform's foreground calls (runs without a real device). */
    public static boolean noForeground = false;

    private static volatile ScanCore instance = null;

    public static enum VerdictCode {
        UNKNOWN(0),
        UNKNOWN_PARTIAL(1),
        CLEAN(2),
        INFECTED(3),
        INFECTED_PUA(4),
        CANCELLED(5),
        EXPIRED(6),
        AUTHENTICATION_ERROR(7),
        ERROR(8),
        ERROR_NO_NETWORK(9);

        public final int code;

        private VerdictCode(int code) {
            this.code = code;
        }
    }

    /** Called on the scanning thread after each target, with the task's counters updated. */
    public interface Listener {
        void onResult(ScanTask task, Result result);
    }

    /** Outcome for one NextTarget. */
    public static final class Result {
        public final String path;
        public final String packageName;
        public final boolean installed;
        /** Null when createTarget gave no target (missing, unreadable or unknown file). */
        public final ScanTarget.TargetType type;
        public final VerdictCode verdict;
        /** Set for INFECTED and INFECTED_PUA only: name, detail and severity. */
        public final Infection infection;
        /** Origin, category and timing; null when there was no target. */
        public final ScanRecord record;

        Result(NextTarget next, ScanTarget.TargetType type, VerdictCode verdict, Infection infection, ScanRecord record) {
            this.path = next.path;
            this.packageName = next.packageName;
            this.installed = next.installed;
            this.type = type;
            this.verdict = verdict;
            this.infection = infection;
            this.record = record;
        }
    }

    private final Context context;
    private final LookupConfig config;
    /** Controllers of the runs in progress, so that cancel can stop their lookups. */
    private final Map<Task, ScanController> running = new ConcurrentHashMap<>();

    private ScanCore(Context context, LookupConfig config) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.config = config;
    }

    /**
     * Creates the scanner and makes it the current instance, replacing any earlier one.
     * @param context Any context; the application context is kept.
     * @param config Where reputation lookups go, e.g. new ServerLookupConfig(context) for the
     *               server that the setting SettingsReader.SERVER_KEY names.
     */
    public static synchronized ScanCore create(Context context, LookupConfig config) {
        instance = new ScanCore(context, config);
        return instance;
    }

    /** @return The scanner, or null until create has been called. */
    public static ScanCore getInstance() {
        return instance;
    }

    /** @return The scanner's application context, or null until create has been called. */
    public static Context getContext() {
        ScanCore core = instance;
        return core == null ? null : core.context;
    }

    /**
     * Runs a task to its end or until cancel: prepare, then every NextTarget in turn. processed
     * grows by 1 per installed package and by the file size per storage file, matching the
     * totals the tasks set; progress is processed in percent of total.
     * @param listener May be null.
     * @return One result per NextTarget, in order.
     */
    public List<Result> run(ScanTask task, Listener listener) {
        List<Result> results = new ArrayList<>();
        ScanController controller = new ScanController(new LookupClient(config));
        running.put(task, controller);
        try {
            if (!isCancelled(task)) {
                task.state = Task.TaskState.IN_PROGRESS;
                task.prepare();
            }
            NextTarget next;
            while (!isCancelled(task) && (next = task.nextTarget()) != null) {
                Result result = scan(controller, next, task.retryPolicy, task.engines);
                if (result.verdict == VerdictCode.CANCELLED) {
                    break;
                }
                task.processed += next.installed ? 1 : new File(next.path).length();
                task.progress = task.total > 0 ? (int) Math.min(100, task.processed * 100 / task.total) : 100;
                results.add(result);
                if (listener != null) {
                    listener.onResult(task, result);
                }
            }
            if (!isCancelled(task)) {
                task.state = Task.TaskState.COMPLETED;
            }
        } finally {
            running.remove(task);
        }
        return results;
    }

    /**
     * Scans one target outside any task, e.g. a package just installed.
     * @param policy Retry policy for lookups; may be null for no retries.
     */
    public Result scan(NextTarget next, RetryPolicy policy) {
        return scan(new ScanController(new LookupClient(config)), next, policy, null);
    }

    /**
     * Cancels a task; a run of it in progress stops after the current lookup.
     */
    public void cancel(Task task) {
        task.cancel();
        task.retryPolicy.cancel();
        ScanController controller = running.get(task);
        if (controller != null) {
            controller.setStopRequested(true);
            controller.lookupClient.cancelled = true;
        }
        // Written last: the run thread reads this flag and then sees the writes above.
        task.cancelled = true;
    }

    private static boolean isCancelled(Task task) {
        return task.cancelled || task.state == Task.TaskState.CANCELLED;
    }

    private static Result scan(ScanController controller, NextTarget next, RetryPolicy policy, List<ScanEngine> engines) {
        ScanTarget target = ScanEngine.createTarget(new File(next.path), true, engines);
        if (target == null) {
            return new Result(next, null, VerdictCode.UNKNOWN, null, null);
        }
        Infection infection = new Infection(next.packageName != null ? next.packageName : next.path, next.path, next.installed);
        infection.timestamp = System.currentTimeMillis();
        ScanRecord record = new ScanRecord();
        VerdictCode verdict;
        if (target.getType() == ScanTarget.TargetType.EICAR) {
            // The engine gives the test file no verdict: it is reported as a detection here.
            ScanEngine.applyDetection(infection, target.getHash(), "EICAR-Test-File", true);
            verdict = VerdictCode.INFECTED;
        } else {
            verdict = controller.scan(target, infection, policy, record);
        }
        boolean detected = verdict == VerdictCode.INFECTED || verdict == VerdictCode.INFECTED_PUA;
        return new Result(next, target.getType(), verdict, detected ? infection : null, record);
    }
}
