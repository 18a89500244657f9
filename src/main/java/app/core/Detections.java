package app.core;

/**
 * Holder of the detection record that flows from the engine to the lookup client and back.
 */
public final class Detections {
    private Detections() {
    }

    /**
     * One hash to judge. score is the reputation status: negative while unresolved.
     */
    public static final class Detection {
        public final String hash;
        public int score = -1;
        /** Detection name, may hold a [sha1] tag. */
        public String label;
        /** JSON array of permission patterns that rule out a signature's clean verdict. */
        public String permissions;
        /** The answer came from a known (cached) entry. */
        public boolean mind;

        public Detection(String hash) {
            this.hash = hash;
        }
    }
}
