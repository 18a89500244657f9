/*
 * Decides whether each protection feature may run by combining the licence tier with the feature's
 * own settings. Every constant carries two boolean resource ids, one for the free tier and one for
 * the full tier, and overrides isEnabled. LicenseTier.forCurrentStatus maps the
 * SubscriptionManager service state to NONE, FREE or FULL. checkAccess then reads the matching
 * resource flag for the feature, and most isEnabled bodies add setting checks on top. Availability
 * offers the licence check alone, without any feature settings.
 */
package app.core;

import android.content.Context;
import android.text.TextUtils;

import com.telteno.ms.accessibility.FsAccessibility;
import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.ms.settings.FSMSPasswordUtility;
import com.telteno.parentalcontrol.ParentalControlSettings;

public enum FeatureType {
    APPLICATION_PRIVACY(R.bool.fs_app_privacy_free, R.bool.fs_app_privacy_full) {
        @Override
        public final boolean isEnabled(Context c) {
            // Depends on the licence alone: true exactly when the current tier's resource flag for
            // this feature is true.
            return LicenseTier.forCurrentStatus().checkAccess(c, this);
        }
    },

    FINDER(R.bool.fs_finder_free, R.bool.fs_finder_full) {
        @Override
        public final boolean isEnabled(Context c) {
            boolean enabled = false;
            // Without licence access the result stays false, and neither diagnostics nor settings
            // are read.
            if (LicenseTier.forCurrentStatus().checkAccess(c, this)) {
                Diagnostics.log();
                // Counts as activated when diagnostics are on or a safe activation code has been
                // stored; an empty or missing code string does not count.
                boolean activated = Diagnostics.isDiagnosticsOn()
                        || !TextUtils.isEmpty(ApplicationSettings.getInstance().getString(ApplicationSettings.Key.SAFE_ACTIVATION_CODE));
                // The literal is non-empty, so isEmpty() is false and the outcome rests on
                // activated alone.
                if (("https://portal.example/activate/v2/".isEmpty()) || activated) {
                    enabled = true;
                }
                return enabled;
            }
            return enabled;
        }
    },

    ANTI_VIRUS(R.bool.fs_anti_virus_free, R.bool.fs_anti_virus_full) {
        @Override
        public final boolean isEnabled(Context c) {
            boolean enabled = false;
            if (LicenseTier.forCurrentStatus().checkAccess(c, this)) {
                ApplicationSettings $ = ApplicationSettings.getInstance();
                //Check if the _both_ upon installation and upon mountin scanning are on
                if ($.isEnabled(ApplicationSettings.Key.VIRUS_SCAN_UPON_INSTALLATION) && $.isEnabled(ApplicationSettings.Key.VIRUS_SCAN_UPON_STORAGE_MOUNTED)) {
                    enabled = true;
                }
                return enabled;
            }
            return enabled;
        }
    },

    BROWSING_PROTECTION(R.bool.fs_browsing_protection_free, R.bool.fs_browsing_protection_full) {
        @Override
        public final boolean isEnabled(Context c) {
            // The setting is checked first, so the licence tier is only computed when the setting
            // is on.
            return ApplicationSettings.getInstance().isEnabled(ApplicationSettings.Key.ENABLE_BROWSING_PROTECTION) && LicenseTier.forCurrentStatus().checkAccess(c, this);
        }
    },

    BANKING_PROTECTION(R.bool.fs_banking_protection_free, R.bool.fs_banking_protection_full) {
        @Override
        public final boolean isEnabled(Context c) {
            return ApplicationSettings.getInstance().isEnabled(ApplicationSettings.Key.ENABLE_BROWSING_PROTECTION) && LicenseTier.forCurrentStatus().checkAccess(c, this);
        }
    },

    PARENTAL_CONTROL(R.bool.fs_parental_control_free, R.bool.fs_parental_control_full) {
        @Override
        public final boolean isEnabled(Context c) {
            boolean accessibilityReady;
            FsAccessibility.getInstance();
            // Accessibility counts as not ready only if the user once enabled it and it is now
            // off; a user who never enabled it counts as ready.
            if (ApplicationSettings.getInstance().isEnabled(ApplicationSettings.Key.USER_ENABLED_ACCESSIBILITY_ONCE) && !FsAccessibility.isAccessibilityEnabled(c)) {
                accessibilityReady = false;
            } else {
                accessibilityReady = true;
            }
            // Status snapshot; not used further
            Object[] objArr = new Object[5];
            objArr[0] = Boolean.valueOf(LicenseTier.forCurrentStatus().checkAccess(c, this));
            objArr[1] = Boolean.valueOf(ParentalControlSettings.getInstance().isEnabled());
            objArr[2] = Boolean.valueOf(FSMSPasswordUtility.isPasswordSet());
            objArr[3] = Boolean.valueOf(SafetyChecks.getInstance().isSafe());
            objArr[4] = Boolean.valueOf(accessibilityReady);
            // All four conditions must hold: licence access, parental control enabled, the safety
            // check passing and accessibility ready.
            boolean enabled2 = LicenseTier.forCurrentStatus().checkAccess(c, this) && ParentalControlSettings.getInstance().isEnabled() && SafetyChecks.getInstance().isSafe() && accessibilityReady;
            Diagnostics.log();
            // The literal is non-empty, so this branch is taken exactly when the user has not
            // signed in to the parenting account.
            if ("https://%1$s.api.example/client-api/v3/clients/me/products/main".isEmpty()
                    || !ApplicationSettings.getInstance().isEnabled(ApplicationSettings.Key.HAS_SIGNED_IN_TO_SAFE_DIGI_PARENTING)) {
                // Without a signed-in account a password is also required
                return enabled2 && FSMSPasswordUtility.isPasswordSet();
            }
            return enabled2;
        }
    },

    YOUNITED(R.bool.fs_younited_free, R.bool.fs_younited_full) {
        @Override
        public final boolean isEnabled(Context c) {
            return LicenseTier.forCurrentStatus().checkAccess(c, this);
        }
    };


    /**
     * Boolean resource ids: FREE reads freeResId and FULL reads fullResId, while NONE reads
     * neither.
     */
    public final int freeResId;
    public final int fullResId;


    /**
     * Determines whether this feature is enabled for the current subscription.
     *
     * @return enabled
     */
    public abstract boolean isEnabled(Context context);

    /**
     * Checks whether this feature is enabled by the resources files.
     *
     * @return enabled
     */
    public final boolean isResourceEnabled(Context c) {
        // Ignores the current licence: true if either tier's resource enables the feature.
        return c.getResources().getBoolean(freeResId) || c.getResources().getBoolean(fullResId);
    }

    FeatureType(int freeResId, int fullResId) {
        this.freeResId = freeResId;
        this.fullResId = fullResId;
    }

    /**
     * Maps a service state to the resource flag that grants a feature; NONE denies every feature
     * without reading resources.
     */
    public enum LicenseTier {
        NONE {
            @Override
            public final boolean checkAccess(Context c, FeatureType ft) {
                return false;
            }
        },
        FREE {
            @Override
            public final boolean checkAccess(Context c, FeatureType ft) {
                return c.getResources().getBoolean(ft.freeResId);
            }
        },
        FULL {
            @Override
            public final boolean checkAccess(Context c, FeatureType ft) {
                return c.getResources().getBoolean(ft.fullResId);
            }
        };


        public abstract boolean checkAccess(Context c, FeatureType ft);

        /**
         * @return the tier that the current service state belongs to
         */
        public static LicenseTier forCurrentStatus() {
            LicenseTier tier;
            SubscriptionManager sm = SubscriptionManager.getInstance();

            // Undefined and Expired give NONE; Trial, Valid, Subscribed and Resigned give FULL;
            // Free gives FREE. Any other state throws IllegalStateException, which reaches every
            // isEnabled caller.
            switch (sm.getServiceState()) {
                case Undefined:
                    tier = LicenseTier.NONE;
                    break;

                case Trial:
                case Valid:
                case Subscribed:
                case Resigned:
                    tier = LicenseTier.FULL;
                    break;

                case Free:
                    tier = LicenseTier.FREE;
                    break;

                case Expired:
                    // Expired also covers a passed expiration date with a tampered clock, since
                    // getServiceState reports Expired in that case.
                    Diagnostics.log();
                    tier = LicenseTier.NONE;
                    break;

                default:
                    //This should not be possible
                    throw new IllegalStateException("Unknown subscription status");
            }

            return tier;
        }
    }

    /**
     * Whether a feature may be used under the current licence tier, whatever its settings.
     */
    public static final class Availability {
        /**
         * Created once at class load and shared by every caller.
         */
        private static final Availability instance = new Availability();

        public static Availability getInstance() {
            return instance;
        }

        public boolean isAvailable(Context c, FeatureType ft) {
            // Unlike isEnabled, no feature settings are consulted, so a feature can be available
            // but not enabled.
            return LicenseTier.forCurrentStatus().checkAccess(c, ft);
        }
    }
}
