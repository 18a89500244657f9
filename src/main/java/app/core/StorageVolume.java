package app.core;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A storage volume the device scan walks: internal shared storage, SD cards, USB drives.
 */
public final class StorageVolume {
    /** File systems of removable or shared storage; system partitions use others. */
    private static final List<String> STORAGE_TYPES = Arrays.asList("vfat", "exfat", "texfat", "sdfat", "ntfs", "fuse", "fuseblk", "sdcardfs");

    public File path;

    public StorageVolume(File path) {
        this.path = path;
    }

    /** Mount points of the "dev_mount label mount_point ..." lines of /etc/vold.fstab. */
    public static List<StorageVolume> fromVoldFstab() {
        List<StorageVolume> volumes = new ArrayList<>();
        for (String[] fields : readFields("/etc/vold.fstab")) {
            if (fields.length > 2 && fields[0].equals("dev_mount")) {
                volumes.add(new StorageVolume(new File(fields[2].split(":")[0])));
            }
        }
        return volumes;
    }

    /**
     * Storage mounts of a mount table: a vold block device, or a storage file system mounted
     * under /storage, /mnt/media_rw or a card or USB directory. Other mounts (/, system
     * partitions, host file systems) do not count.
     */
    public static List<StorageVolume> fromMountsFile(String mountsFile) {
        List<StorageVolume> volumes = new ArrayList<>();
        for (String[] fields : readFields(mountsFile)) {
            if (fields.length < 3) {
                continue;
            }
            String point = fields[1].replace("\\040", " ");
            boolean storageDir = point.startsWith("/storage/") || point.startsWith("/mnt/media_rw/")
                    || point.matches("/mnt/.*(sdcard|extsd|usb).*");
            if (fields[0].startsWith("/dev/block/vold/") || (storageDir && STORAGE_TYPES.contains(fields[2]))) {
                volumes.add(new StorageVolume(new File(point)));
            }
        }
        return volumes;
    }

    /** Volumes named by the EXTERNAL_STORAGE and SECONDARY_STORAGE environment variables. */
    public static List<StorageVolume> additionalVolumes() {
        List<StorageVolume> volumes = new ArrayList<>();
        for (String name : new String[] {"EXTERNAL_STORAGE", "SECONDARY_STORAGE"}) {
            String value = System.getenv(name);
            if (value != null) {
                for (String p : value.split(":")) {
                    if (!p.isEmpty()) {
                        volumes.add(new StorageVolume(new File(p)));
                    }
                }
            }
        }
        return volumes;
    }

    /**
     * Resolves each path to its canonical form, then drops duplicates and volumes that lie
     * inside another one, so no file is walked twice.
     */
    public static void normalize(List<StorageVolume> volumes) {
        for (StorageVolume vol : volumes) {
            try {
                vol.path = vol.path.getCanonicalFile();
            } catch (IOException e) {
                vol.path = vol.path.getAbsoluteFile();
            }
        }
        List<StorageVolume> kept = new ArrayList<>();
        for (StorageVolume vol : volumes) {
            boolean inside = kept.contains(vol);
            for (StorageVolume other : volumes) {
                String o = other.path.getPath();
                inside |= vol.path.getPath().startsWith(o.endsWith("/") ? o : o + "/");
            }
            if (!inside) {
                kept.add(vol);
            }
        }
        volumes.clear();
        volumes.addAll(kept);
    }

    /** Volumes whose directory exists. */
    public static ArrayList<StorageVolume> existing(List<StorageVolume> volumes) {
        ArrayList<StorageVolume> list = new ArrayList<>();
        for (StorageVolume vol : volumes) {
            if (vol.path != null && vol.path.isDirectory()) {
                list.add(vol);
            }
        }
        return list;
    }

    /** Volumes whose directory can be listed, which is how the scan tells they are mounted. */
    public static List<StorageVolume> mountedOnly(List<StorageVolume> volumes) {
        List<StorageVolume> list = new ArrayList<>();
        for (StorageVolume vol : volumes) {
            if (vol.path != null && vol.path.listFiles() != null) {
                list.add(vol);
            }
        }
        return list;
    }

    private static List<String[]> readFields(String fileName) {
        List<String[]> lines = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new FileReader(fileName))) {
            for (String line; (line = reader.readLine()) != null; ) {
                line = line.trim();
                if (!line.isEmpty() && !line.startsWith("#")) {
                    lines.add(line.split("\\s+"));
                }
            }
        } catch (IOException e) {
            // an unreadable table lists no volumes
        }
        return lines;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof StorageVolume && String.valueOf(path).equals(String.valueOf(((StorageVolume) o).path));
    }

    @Override
    public int hashCode() {
        return String.valueOf(path).hashCode();
    }
}
