/*
 * A task that holds an upper bound and a strict flag, both fixed at construction; cancel does
 * nothing, so state stays unchanged.
 */
package app.core;

public final class QuickTask extends Task {
    final long upperBound;
    final boolean strict;

    public QuickTask(long id, long upperBound, boolean strict) {
        super(id);
        this.upperBound = upperBound;
        this.strict = strict;
    }

    @Override
    public final int getType() {
        return 553311;
    }

    @Override
    public final void cancel() {
    }
}
