package app.core;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

/**
 * File tree traversal.
 */
public final class FileTree {
    private FileTree() {
    }

    /**
     * Lists the files under a directory once (walk), then hands them out one by one (next).
     * Symbolic links to directories are not followed.
     */
    public static final class Walk {
        /** The file last handed out by next; null before the first. */
        public File current;
        public long totalBytes;
        public volatile boolean cancelled;
        private File root;
        private final List<File> files = new ArrayList<>();
        private int index = -1;

        /** @return False when dir is not a listable directory. */
        public boolean start(File dir) {
            if (dir == null || !dir.isDirectory() || dir.listFiles() == null) {
                return false;
            }
            root = dir;
            files.clear();
            totalBytes = 0;
            current = null;
            index = -1;
            return true;
        }

        /** Lists every file under the start directory and sums their sizes; stops on cancel. */
        public void walk() {
            Deque<File> dirs = new ArrayDeque<>();
            dirs.push(root);
            while (!dirs.isEmpty() && !cancelled) {
                File[] children = dirs.pop().listFiles();
                if (children == null) {
                    continue;
                }
                for (File child : children) {
                    if (Files.isSymbolicLink(child.toPath())) {
                        if (child.isFile()) {
                            files.add(child);
                            totalBytes += child.length();
                        }
                    } else if (child.isDirectory()) {
                        dirs.push(child);
                    } else {
                        files.add(child);
                        totalBytes += child.length();
                    }
                }
            }
        }

        /**
         * @param after The file handed out last (current), or null to start over.
         * @return The file that follows it, or null at the end or once cancelled.
         */
        public File next(File after) {
            if (after == null) {
                index = -1;
            } else if (index < 0 || index >= files.size() || files.get(index) != after) {
                index = files.indexOf(after);
            }
            index++;
            current = !cancelled && index < files.size() ? files.get(index) : null;
            return current;
        }

        /** A regular file that can be read. */
        public static boolean isUsable(File file) {
            return file.isFile() && file.canRead();
        }
    }
}
