package app.core;

import androidx.fragment.app.Fragment;

/**
 * A set of fragment additions and removals applied together on commit.
 */
public abstract class FragmentTransaction {
    /**
     * Adds an operation on a fragment.
     * @param containerId The view the fragment's view goes in; 0 for a fragment without one.
     * @param op BackStackRecord.OP_ADD, OP_REPLACE (removes the container's fragments first) or OP_REMOVE.
     */
    public abstract FragmentTransaction doAddOp(int containerId, Fragment fragment, String tag, int op);

    /** Removes the fragment. */
    public abstract FragmentTransaction remove(Fragment fragment);

    /** Commits; fails once the activity has saved its state. */
    public abstract void commit();

    /** Commits, allowing the change to be lost with the saved state. */
    public abstract void commitAllowingStateLoss();
}
