/*
 * Collects fragment operations into a list and replays them against the FragmentManager given at
 * construction. doAddOp and remove only record; nothing touches the manager until commit or
 * commitAllowingStateLoss, which run the list once, in the order it was built. A record can be
 * committed a single time.
 */
package app.core;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

/**
 * The transaction: records operations and applies them in order to its FragmentManager.
 */
public final class BackStackRecord extends FragmentTransaction {
    public static final int OP_ADD = 1;
    public static final int OP_REPLACE = 2;
    public static final int OP_REMOVE = 3;

    private static final class Op {
        final int cmd;
        final int containerId;
        final Fragment fragment;
        final String tag;

        Op(int cmd, int containerId, Fragment fragment, String tag) {
            this.cmd = cmd;
            this.containerId = containerId;
            this.fragment = fragment;
            this.tag = tag;
        }
    }

    private final FragmentManager manager;
    private final List<Op> ops = new ArrayList<Op>();
    private boolean committed;

    public BackStackRecord(FragmentManager manager) {
        this.manager = manager;
    }

    @Override
    public FragmentTransaction doAddOp(int containerId, Fragment fragment, String tag, int op) {
        // Only these three codes are accepted, so the default branch of the commit switch can only
        // be a removal.
        if (op < OP_ADD || op > OP_REMOVE) {
            throw new IllegalArgumentException("Unknown operation " + op);
        }
        ops.add(new Op(op, containerId, fragment, tag));
        return this;
    }

    @Override
    public FragmentTransaction remove(Fragment fragment) {
        // Container id and tag are read from the fragment when the op is recorded, not when it is
        // applied.
        ops.add(new Op(OP_REMOVE, fragment.containerId, fragment, fragment.tag));
        return this;
    }

    @Override
    public void commit() {
        if (manager.stateSaved) {
            throw new IllegalStateException("Can not perform this action after onSaveInstanceState");
        }
        commitAllowingStateLoss();
    }

    @Override
    public void commitAllowingStateLoss() {
        if (committed) {
            throw new IllegalStateException("commit already called");
        }
        // Set before any op runs, so a record whose op throws still cannot be committed again.
        committed = true;
        for (Op op : ops) {
            switch (op.cmd) {
                case OP_REPLACE:
                    Fragment old;
                    // Removes each fragment the manager finds in the container, one at a time,
                    // until none is left; the loop ends only because remove stops findFragmentById
                    // returning that fragment. Container 0 skips this and just adds.
                    while (op.containerId != 0 && (old = manager.findFragmentById(op.containerId)) != null) {
                        manager.remove(old);
                    }
                    manager.add(op.fragment, op.containerId, op.tag);
                    break;
                case OP_ADD:
                    manager.add(op.fragment, op.containerId, op.tag);
                    break;
                default:
                    manager.remove(op.fragment);
                    break;
            }
        }
    }
}
