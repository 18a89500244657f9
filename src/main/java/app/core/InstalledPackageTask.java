/*
 * Lists installed packages once, keeping those whose application has a public source directory,
 * and hands out one APK path per nextTarget call. Methods that touch the list and index are
 * synchronized, so only one thread steps them at a time. nextTarget and getPackageNames build the
 * list themselves if prepare has not run. cancel stops both the listing and the iteration through
 * a private flag.
 */
package app.core;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class InstalledPackageTask extends ScanTask {
    private boolean cancelled = false;
    protected List<String> packageNames = null;
    private int packageIndex = 0;
    private final PackageManager packageManager = ScanCore.getContext().getPackageManager();

    public InstalledPackageTask(long sessionId, boolean silent) {
        super(sessionId, null, false, silent, null);
    }

    @Override
    public synchronized boolean prepare() {
        if (this.packageNames == null) {
            this.packageNames = new ArrayList<>();
            List<PackageInfo> packages = this.packageManager.getInstalledPackages(0);
            Iterator<PackageInfo> iterator = packages.iterator();
            // Cancelling partway through leaves a partial list, and the total set below counts
            // only that partial list.
            while (iterator.hasNext() && !this.cancelled) {
                PackageInfo pack = iterator.next();
                if (pack != null && pack.applicationInfo != null && pack.applicationInfo.publicSourceDir != null) {
                    this.packageNames.add(pack.packageName);
                }
            }
            setTotal(this.packageNames.size());
            this.packageIndex = 0;
        }
        return true;
    }

    @Override
    public final synchronized NextTarget nextTarget() {
        NextTarget item = null;
        if (!this.cancelled) {
            if (this.packageNames == null) {
                prepare();
            }
            if (this.packageNames.size() != 0) {
                // Loops until one package resolves. A name uninstalled since prepare is skipped,
                // so a list of 3 with the middle one removed yields two targets and then null.
                while (item == null && this.packageIndex < this.packageNames.size() && !this.cancelled) {
                    String packageName = this.packageNames.get(this.packageIndex);
                    try {
                        String path = this.packageManager.getPackageInfo(packageName, 0).applicationInfo.publicSourceDir;
                        if (path != null) {
                            item = new NextTarget();
                            item.path = path;
                            item.packageName = packageName;
                            item.installed = true;
                        }
                    } catch (PackageManager.NameNotFoundException e) {
                        // package removed since the list was built; skip it
                    } finally {
                        // Advancing in finally also moves past a package that fails to resolve, so
                        // one bad name cannot stall the loop.
                        this.packageIndex++;
                    }
                }
            }
        }
        return item;
    }

    @Override
    public int getType() {
        return 3;
    }

    @Override
    public final void cancel() {
        this.state = TaskState.CANCELLED;
        this.cancelled = true;
    }

    public final synchronized List<String> getPackageNames() {
        List<String> list = null;
        if (!this.cancelled) {
            if (this.packageNames == null) {
                prepare();
            }
            if (this.packageNames.size() != 0) {
                // Hands back the task's own list rather than a copy; an empty list gives null.
                list = this.packageNames;
            }
        }
        return list;
    }
}
