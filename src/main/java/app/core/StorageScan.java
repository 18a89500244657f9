package app.core;

import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Whole-device scan: walks every mounted storage volume.
 */
public final class StorageScan extends ScanTask {
  /**
   * Index of the walk in walks that nextTarget reads from. It is -1 until prepare sets it to
   * 0.
   */
  private int                        currentIndex;
  private volatile boolean           cancelled;
  private final List<FileTree.Walk>  walks;

  /** Whole-device scan. */
  public StorageScan(long id, boolean manual, List<ScanEngine> engines) {
    super(id, null, manual, false, engines);
    this.walks        = new CopyOnWriteArrayList<>();
    this.currentIndex = -1;
    this.cancelled    = false;
  }

  /**
   * Variant that passes true as the fourth argument of the base task
   * constructor. The byte argument is not used.
   */
  @SuppressWarnings("UnusedParameters")
  public StorageScan(long id, boolean manual, List<ScanEngine> engines, byte primary) {
    super(id, null, manual, true, engines);
    this.walks        = new CopyOnWriteArrayList<>();
    this.currentIndex = -1;
    this.cancelled    = false;
  }

  @Override
  public final boolean prepare() {
    // Stays true when no volume is mounted. It is reset to false at the first mounted volume and
    // becomes true again only when at least one walk starts.
    boolean success = true;
    ArrayList<StorageVolume> volumes = new ArrayList<>();

    // Volumes listed in the vold configuration.
    File f = new File("/etc/vold.fstab");
    if (f.exists() && f.canRead()) {
      volumes.addAll(StorageVolume.fromVoldFstab());
    }

    // Volumes listed in the mount table.
    f = new File("/proc/mounts");
    if (f.exists() && f.canRead()) {
      volumes.addAll(StorageVolume.fromMountsFile("/proc/mounts"));
    }

    // External storage. A volume counts as mounted when its directory can be listed.
    StorageVolume external = new StorageVolume(Environment.getExternalStorageDirectory());
    if ((external.path != null && external.path.listFiles() != null
        ? Environment.MEDIA_MOUNTED : Environment.MEDIA_UNMOUNTED).equals(Environment.MEDIA_MOUNTED)) {
      volumes.add(new StorageVolume(Environment.getExternalStorageDirectory()));
    }

    volumes.addAll(StorageVolume.additionalVolumes());
    for (StorageVolume vol : volumes) {
      Object[] args = new Object[] {vol.path.toString(),
          vol.path != null && vol.path.listFiles() != null ? Environment.MEDIA_MOUNTED : Environment.MEDIA_UNMOUNTED};
    }

    // Remove duplicate entries.
    ArrayList<StorageVolume> list = new ArrayList<>(new HashSet<>(volumes));

    // The HashSet above drops the discovery order, so the order of list does not follow the order
    // of the sources.
    StorageVolume.normalize(list);

    // Now filter out non existing volumes.
    ArrayList<StorageVolume> existing = StorageVolume.existing(list);
    for (StorageVolume vol : existing) {
      Object[] args = new Object[] {vol.path.toString(),
          vol.path != null && vol.path.listFiles() != null ? Environment.MEDIA_MOUNTED : Environment.MEDIA_UNMOUNTED};
    }

    List<StorageVolume> mounted = StorageVolume.mountedOnly(existing);
    if (mounted.size() != 0) {
      long bytes = 0;
      success = false;

      // Each walk traverses its whole volume here, before any item is handed out, so that
      // totalBytes can be summed for setTotal.
      for (StorageVolume vol : mounted) {
        String status = vol.path != null && vol.path.listFiles() != null
            ? Environment.MEDIA_MOUNTED : Environment.MEDIA_UNMOUNTED;
        if (status == Environment.MEDIA_MOUNTED) {
          File v = vol.path;
          if (v != null) {
            FileTree.Walk walk = new FileTree.Walk();
            if (walk.start(v)) {
              walk.walk();
              bytes += walk.totalBytes;
              this.walks.add(walk);
              success = true;
            }
          }
        }

        // Cancellation is checked only between volumes. Walks added before the break are kept.
        if (this.cancelled) {
          break;
        }
      }

      if (success) {
        setTotal(bytes);
        currentIndex = 0;
      }
    }
    else {
      currentIndex = 0;
    }

    return success;
  }

  @Override
  public final NextTarget nextTarget() {
    File file = null;
    NextTarget item = null;

    if (currentIndex < walks.size() && !cancelled) {
      // Walks are read in list order. A walk that returns null is exhausted, and the index moves
      // on to the next one. Returns null once every walk is exhausted or the task is cancelled.
      while (file == null && currentIndex < walks.size() && !cancelled) {
        FileTree.Walk walk = walks.get(currentIndex);
        // Unusable files are skipped. The loop also ends on the walk's own flag, and cancel() sets
        // that flag together with the task flag, so a file left over this way is dropped by the
        // check below.
        do {
          file = walk.next(walk.current);
        } while (file != null && !FileTree.Walk.isUsable(file) && !walk.cancelled);

        if (file == null) {
          currentIndex++;
        }
      }

      if (file != null && !cancelled) {
        item = new NextTarget();
        item.path = file.getAbsolutePath();
      }
    }

    return item;
  }

  @Override
  public final int getType() {
    return 4;
  }

  @Override
  public final void cancel() {
    state = TaskState.CANCELLED;
    cancelled = true;
    // Flags every walk too, so the skip loop in nextTarget stops on each walk's own flag.
    for (FileTree.Walk walk : walks) {
      walk.cancelled = true;
    }
  }
}
