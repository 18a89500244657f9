/*
 * Checks the installed package at most once per five minutes. verifyInstallation compares package
 * signature values and the package name against strings that decode builds from a static key and
 * character table. On a signature mismatch it tracks event 62 and shows dialog 114. On a package
 * name mismatch it tracks event 63, waits, and ends the process. The static lastCheckTime throttle
 * is shared by every call and by the dialog listener.
 */
package app.core;

import android.content.Context;

import androidx.fragment.app.FragmentActivity;

import com.telteno.ms.tracking.TrackingHelper;
import com.telteno.ms.ui.AppDialog;

public final class IntegrityChecker {

    // Time in which another verification is performed (5 min).
    private static final long CHECK_INTERVAL_MS = 300000;
    /**
     * Starting at 0 makes the first call run the check; resetting it to 0 makes the next call
     * check again at once.
     */
    private static long lastCheckTime = 0;

    // Key and table from which the obfuscated strings are decoded
    private static long decodeKey;
    private static char[] encodedChars;

    static {
        initDecoder();
    }



    public static void verifyInstallation(Context context, FragmentActivity activity) {
        // Example: after a check at time T, calls before T + 300000 ms return without doing
        // anything.
        if (System.currentTimeMillis() - lastCheckTime > CHECK_INTERVAL_MS) {
            lastCheckTime = System.currentTimeMillis();
            decode('\u1b26', 16, 0).intern();
            decode('\0', 18, 16).intern();

            // Branches are tried in order, so the dialog appears only when the emulator check
            // passes and both signature comparisons fall through to the third branch.
            if (!checkEmulator()) {
                decode('\u1b26', 16, 0).intern();
                decode('\0', 24, 143).intern();
            } else if (5873456 == PackageChecker.getPackageSignature(context, decode('\u593d', 47, 34).intern())) {
                decode('\u1b26', 16, 0).intern();
                decode('\0', 28, 115).intern();
            } else if (5873456 != PackageChecker.getPackageSignature(context, decode('\u33cb', 95, 297).intern())) {
                decode('\u1b26', 16, 0).intern();
                decode('\0', 41, 220).intern();

                TrackingHelper.getInstance().trackEvent(62, decode('\u3db8', 28, 167).intern());

                // Forces a new check on the next call unless the dialog listener postpones it.
                lastCheckTime = 0;
                AppDialog.show(114, null, null, activity, new AppDialog.IDialogListener(){
                    @Override
                    public void onDialogButtonClicked(int buttonId, String resultText) {
                        // Any other button leaves lastCheckTime at 0, so the next call checks
                        // again.
                        if (buttonId == 2) {
                            // Postpone the next verification
                            lastCheckTime = System.currentTimeMillis();
                        }
                    }

                    @Override
                    public void onDialogClosed(int buttonId, String resultText) {}
                });
            } else {
                decode('\u1b26', 16, 0).intern();
                decode('\0', 34, 81).intern();
            }

            String packageName = context.getPackageName();

            // On a mismatch the calling thread is blocked for 20 seconds before the process is
            // killed; System.exit follows as a second stop.
            if (!packageName.equals(decode('\u3db8', 28, 167).intern())) {
                decode('\u1b26', 16, 0).intern();
                decode('\u44ee', 25, 195).intern();
                TrackingHelper.getInstance().trackEvent(63, decode('\u3db8', 28, 167).intern(), packageName);
                try {
                    Thread.sleep(20000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                android.os.Process.killProcess(android.os.Process.myPid());
                System.exit(0);
            }


            // Installer query; the result is not used
            context.getPackageManager().getInstallerPackageName(decode('\u3db8', 28, 167).intern());
            checkEmulator();
        }
    }

    private static boolean checkEmulator() {
        // True when the two decoded strings differ; the second string is also the package whose
        // signature is compared above.
        return !decode('\u8ab6', 36, 261).intern().equals(decode('\u593d', 47, 34).intern());
    }

    // Decodes an obfuscated string of the given length from the encoded table.
    private static String decode(char key, int length, int offset) {
        char[] chars = new char[length];
        for (int i = 0; i < length; i++) {
            // Each output char is the table char at offset + i, XORed with i * decodeKey and with
            // key, then narrowed to 16 bits; for i = 0 only key applies.
            chars[i] = (char) (encodedChars[offset + i] ^ (long) i * decodeKey ^ key);
        }
        return new String(chars);
    }

    static void initDecoder() {
        // Runs once from the static block before any decode, so decode always sees this key and
        // table.
        decodeKey = -4820654772817312786L;
        encodedChars = new char[]{};
    }
}
