/*
 * Turns files into typed scan targets, collects the hashes to look up for each target, and turns
 * the scored lookups into a verdict code and level. A caller builds a target with createTarget,
 * sends the collectDetections list out for scoring, then passes the scored list to scan. scan may
 * also fill in the threat's name and severity. Score bands are 0–9 or 101 clean, 10–89 unwanted
 * and 90–100 infected; for APKs a negative score gives a partial unknown.
 */
package app.core;

import android.text.TextUtils;

import com.telteno.ufo.Infection;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;

public final class ScanEngine {
    public boolean infected;
    public boolean suspicious;
    public List<ScanRule> rules;
    public String signature;

    /**
     * Pairs a verdict code with a level: _101 marks a clean verdict from score 101, and MIND marks
     * an APK entry whose mind flag is set.
     */
    public static final class Verdict {
        public final ScanCore.VerdictCode verdictCode;
        public final VerdictLevel level;

        public static enum VerdictLevel {
            NORMAL(1),
            _101(2),
            MIND(3);

            public final int value;

            private VerdictLevel(int code) {
                this.value = code;
            }
        }

        public Verdict(ScanCore.VerdictCode code, VerdictLevel level) {
            this.verdictCode = code;
            this.level = level;
        }
    }

    /**
     * With detectType false the file is always wrapped as an APK, with no checks. Otherwise a
     * missing, non-regular or unreadable file gives null. So does a file that is neither EICAR nor
     * APK when no engines are given. EICAR is tested before APK.
     */
    protected static ScanTarget createTarget(File file, boolean detectType, List<ScanEngine> engines) {
        if (detectType) {
            return file.exists() && file.isFile() && file.canRead() ? TargetFactory.isEicar(file) ? new EicarFileTarget(file) : TargetFactory.isApk(file) ? new ApkFile(file, !TargetFactory.isHashCacheOff(file)) : engines != null && engines.size() > 0 ? TargetFactory.createOnlineTarget(file, engines) : null : null;
        } else {
            return new ApkFile(file, !TargetFactory.isHashCacheOff(file));
        }
    }

    /**
     * Null gives an empty list and an APK gives its hash entries. A pre-recognised online target
     * gives one entry for its stored hash, and any other type, EICAR included, gives an empty
     * list, so nothing is looked up for it.
     */
    public static ArrayList<Detections.Detection> collectDetections(ScanTarget target) {
        if (target == null) {
            return new ArrayList<>();
        } else if (target.getType() == ScanTarget.TargetType.APK) {
            return collectApkDetections((ApkFile) target);
        } else {
            if (target.getType() == ScanTarget.TargetType.ONLINE_PRECOGNIZED) {
                ArrayList<Detections.Detection> detections = new ArrayList<>();
                detections.add(new Detections.Detection(target.getHash()));
                return detections;
            }
            return new ArrayList<>();
        }
    }

    private static ArrayList<Detections.Detection> collectApkDetections(ApkFile apk) {
        ArrayList<Detections.Detection> detections = new ArrayList<>();
        String hash = apk.getHash();
        if (hash != null) {
            detections.add(new Detections.Detection(hash));
        }
        // With cacheHashes off, signature SHA-1s and then per-file hashes are added, signatures
        // first. For example, the APK hash plus 500 signatures leaves room for only 11 file hashes
        // under the 512 cap.
        if (!apk.cacheHashes) {
            Set<ApkFile.ApkEntry> signatures = apk.loadSignatures();
            if (signatures != null) {
                Iterator<ApkFile.ApkEntry> it = signatures.iterator();
                while (it.hasNext() && detections.size() < 512) {
                    detections.add(new Detections.Detection(it.next().sha1));
                }
            }
            Set<String> hashes = apk.computeFileHashes();
            if (hashes != null) {
                Iterator<String> hashIt = hashes.iterator();
                while (hashIt.hasNext()) {
                    // Checked before each add, so the list stays at 512 even if the signature loop
                    // has already filled it.
                    if (detections.size() >= 512) {
                        break;
                    }
                    detections.add(new Detections.Detection(hashIt.next()));
                }
            }
        }
        return detections;
    }

    /**
     * A null target or list gives UNKNOWN; APKs go through the staged rules, online targets take
     * the first decisive score, and any other type gives UNKNOWN.
     */
    public static Verdict scan(ScanTarget target, List<Detections.Detection> detections, Infection threat) {
        if (target == null || detections == null) {
            return new Verdict(ScanCore.VerdictCode.UNKNOWN, Verdict.VerdictLevel.NORMAL);
        }
        if (target.getType() == ScanTarget.TargetType.APK) {
            return scanApk((ApkFile) target, detections, threat);
        }
        if (target.getType() == ScanTarget.TargetType.ONLINE_PRECOGNIZED) {
            return verdictFromDetections(detections, threat);
        }
        return new Verdict(ScanCore.VerdictCode.UNKNOWN, Verdict.VerdictLevel.NORMAL);
    }

    /**
     * Takes the first entry whose score lies in a known band and ignores the rest. For example,
     * scores [-1, 95, 5] skip -1 and return INFECTED with the 95 entry's label. A list of only
     * negatives or scores above 101 gives UNKNOWN.
     */
    static Verdict verdictFromDetections(List<Detections.Detection> list, Infection threat) {
        for (Detections.Detection detection : list) {
            int s = detection.score;
            if (s >= 90 && s <= 100) {
                applyDetection(threat, detection.hash, detection.label, true);
                return new Verdict(ScanCore.VerdictCode.INFECTED, Verdict.VerdictLevel.NORMAL);
            } else if (s >= 10 && s <= 89) {
                applyDetection(threat, detection.hash, detection.label, false);
                return new Verdict(ScanCore.VerdictCode.INFECTED_PUA, Verdict.VerdictLevel.NORMAL);
            } else if ((s >= 0 && s <= 9) || s == 101) {
                return s == 101 ? new Verdict(ScanCore.VerdictCode.CLEAN, Verdict.VerdictLevel._101) : new Verdict(ScanCore.VerdictCode.CLEAN, Verdict.VerdictLevel.NORMAL);
            }
        }
        return new Verdict(ScanCore.VerdictCode.UNKNOWN, Verdict.VerdictLevel.NORMAL);
    }

    /**
     * Decides in stages, each returning on a match: the APK's own hash entry, then all signatures
     * accepted, then any infected score, then any negative score, then any unwanted score.
     */
    private static Verdict scanApk(ApkFile apk, List<Detections.Detection> detections, Infection threat) {
        // a score of 2 only counts for entries with a matching signature
        for (Detections.Detection detection : detections) {
            // This changes the caller's entry objects, so a score-2 entry whose hash is not a
            // signature reads as clean in later stages and to the caller afterwards.
            if (detection.score == 2 && !apk.hasSignature(detection.hash)) {
                detection.score = 0;
            }
        }
        // the first entry for the APK's own hash decides, if its score is known
        for (Detections.Detection detection : detections) {
            if (!apk.hasHash(detection.hash)) {
                continue;
            }
            int s = detection.score;
            if ((s >= 0 && s <= 9) || s == 101) {
                return s == 101 ? new Verdict(ScanCore.VerdictCode.CLEAN, Verdict.VerdictLevel._101)
                        : detection.mind ? new Verdict(ScanCore.VerdictCode.CLEAN, Verdict.VerdictLevel.MIND) : new Verdict(ScanCore.VerdictCode.CLEAN, Verdict.VerdictLevel.NORMAL);
            }
            if (s >= 90 && s <= 100) {
                applyDetection(threat, detection.hash, detection.label, true);
                return new Verdict(ScanCore.VerdictCode.INFECTED, detection.mind ? Verdict.VerdictLevel.MIND : Verdict.VerdictLevel.NORMAL);
            }
            if (s >= 10 && s <= 89) {
                applyDetection(threat, detection.hash, detection.label, false);
                return new Verdict(ScanCore.VerdictCode.INFECTED_PUA, detection.mind ? Verdict.VerdictLevel.MIND : Verdict.VerdictLevel.NORMAL);
            }
            // An own-hash entry with an undecided score, such as -1 or 150, ends this search
            // rather than trying later entries.
            break;
        }
        // clean when at least one signature entry exists and all of them accept the permissions
        boolean anySigned = false;
        boolean allPermitted = true;
        for (Detections.Detection detection : detections) {
            if (!apk.hasSignature(detection.hash)) {
                continue;
            }
            anySigned = true;
            // matchesPermissions accepts only score 2, so a signature entry with any other score
            // blocks the clean result. An entry scored 2 with patterns ["send_sms"] also blocks it
            // when the APK requests android.permission.SEND_SMS.
            if (!matchesPermissions(detection.score, apk.getPermissions(), detection.permissions)) {
                allPermitted = false;
                break;
            }
        }
        if (allPermitted && anySigned) {
            return new Verdict(ScanCore.VerdictCode.CLEAN, Verdict.VerdictLevel.NORMAL);
        }
        // Infected beats partial unknown, which beats unwanted, whatever the list order: [-1, 50,
        // 95] returns INFECTED from the 95 entry.
        for (Detections.Detection detection : detections) {
            int s = detection.score;
            if (s >= 90 && s <= 100) {
                applyDetection(threat, detection.hash, detection.label, true);
                return new Verdict(ScanCore.VerdictCode.INFECTED, detection.mind ? Verdict.VerdictLevel.MIND : Verdict.VerdictLevel.NORMAL);
            }
        }
        for (Detections.Detection detection : detections) {
            if (detection.score < 0) {
                return new Verdict(ScanCore.VerdictCode.UNKNOWN_PARTIAL, detection.mind ? Verdict.VerdictLevel.MIND : Verdict.VerdictLevel.NORMAL);
            }
        }
        for (Detections.Detection detection : detections) {
            int s = detection.score;
            if (s >= 10 && s <= 89) {
                applyDetection(threat, detection.hash, detection.label, false);
                return new Verdict(ScanCore.VerdictCode.INFECTED_PUA, detection.mind ? Verdict.VerdictLevel.MIND : Verdict.VerdictLevel.NORMAL);
            }
        }
        return new Verdict(ScanCore.VerdictCode.UNKNOWN, Verdict.VerdictLevel.NORMAL);
    }

    /**
     * Accepts only score 2. Empty patterns, or permissions that are null or empty, are accepted.
     * Otherwise the result is rejected as soon as any normalised permission matches any lowercased
     * pattern, and malformed JSON is also rejected.
     */
    private static boolean matchesPermissions(int score, Set<String> apkPermissions, String permissionPatterns) {
        boolean accepted = false;
        if (score == 2) {
            if (TextUtils.isEmpty(permissionPatterns)) {
                accepted = true;
            } else if (apkPermissions == null) {
                accepted = true;
            } else if (apkPermissions.isEmpty()) {
                accepted = true;
            } else {
                accepted = false;
                try {
                    JSONArray patterns = new JSONArray(permissionPatterns);
                    for (int i = 0; i < patterns.length(); i++) {
                        String pattern = patterns.get(i).toString().toLowerCase(Locale.ROOT);
                        if (TextUtils.isEmpty(pattern)) {
                            continue;
                        }
                        for (String s : apkPermissions) {
                            // String.matches needs the whole name to match, so the pattern "sms"
                            // misses "send_sms" but ".*sms" matches it.
                            if (normalizePermission(s).matches(pattern)) {
                                return false;
                            }
                        }
                    }
                    accepted = true;
                } catch (JSONException ignored) {
                    accepted = false;
                }
            }
        }
        return accepted;
    }

    private static String normalizePermission(String permission) {
        String normalized = permission.toLowerCase(Locale.ROOT);
        try {
            if (normalized.startsWith("android.permission.")) {
                // 19 is the length of the prefix, so android.permission.INTERNET becomes internet;
                // other names are only lowercased.
                normalized = normalized.substring(19);
            }
        } catch (IndexOutOfBoundsException e) {
        }
        return normalized;
    }

    /**
     * Sets the threat's name and its severity, 1 for infected and 2 for unwanted. A [sha1]
     * placeholder in any case becomes the first 10 hash characters, so label "X.[SHA1]" with hash
     * abcdef0123456789 gives "X.abcdef0123". A label that is empty after trimming is replaced by a
     * generic name.
     */
    public static void applyDetection(Infection threat, String hash, String detail, boolean infected) {
        String str;
        if (detail != null) {
            str = detail.trim();
        } else {
            str = detail;
        }
        if (!(str == null || TextUtils.isEmpty(str))) {
            str = str.replaceAll("\\[[sS][hH][aA]1\\]", hash.substring(0, 10));
            // A label still holding a bracketed part after substitution, such as [name], is
            // dropped in favour of the generic name.
            if (str.matches(".*\\[.*\\].*")) {
                str = null;
            }
        }
        if (TextUtils.isEmpty(str)) {
            if (infected) {
                str = "Trojan:Android/Generic.[sha1]!Online";
            } else {
                str = "Application:Android/Generic.[sha1]!Online";
            }
            str = str.replaceAll("\\[[sS][hH][aA]1\\]", hash.substring(0, 10));
        }
        int severity = infected ? 1 : 2;
        threat.detail = str;
        threat.severity = severity;
    }
}
