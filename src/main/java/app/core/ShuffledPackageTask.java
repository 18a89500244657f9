/*
 * A package scan whose name list is shuffled with a new Random after each prepare call, so
 * packages are visited in random order.
 */
package app.core;

import java.util.Collections;
import java.util.Random;

public final class ShuffledPackageTask extends InstalledPackageTask {
    protected ShuffledPackageTask(long sessionId) {
        super(sessionId, true);
    }

    @Override
    public final int getType() {
        return 6;
    }

    @Override
    public final boolean prepare() {
        boolean result = super.prepare();
        Collections.shuffle(this.packageNames, new Random());
        return result;
    }
}
