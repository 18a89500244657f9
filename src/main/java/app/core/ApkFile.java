package app.core;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.util.Base64;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

/**
 * Scan target for an APK file.
 */
public class ApkFile extends ScanTarget {
  public final boolean                        cacheHashes;
  /**
   * Null until loadSignatures reads signatures from the archive. It stays null when the archive
   * can't be read or has no signatures, so each later call tries again.
   */
  private Set<ApkEntry>                       signatures;
  private boolean                             hashesComputed;
  private boolean                             parseFailed;
  private Set<String>                         permissions;
  private Set<String>                         fileHashes;
  private String                              packageName;
  private String                              appLabel;
  private String                              versionName;

  private String installer; //Installer package name

  /**
   * Manifest digests of these entries are always collected. Each one is then removed from the
   * entry map before the lib/ loop runs.
   */
  private final static String[] REQUIRED_ENTRIES = new String[] {
      "AndroidManifest.xml",
      "classes.dex",
      "resources.arsc"
  };

  /**
   * One signature of the archive: its digest as compared in hasSignature, and its bytes in Base64
   * without line breaks.
   */
  public final class ApkEntry {
    public final String     sha1;
    public final String     base64;

    public ApkEntry(String sha1, String base64) {
      this.sha1   = sha1;
      this.base64 = base64;
    }
  }

  public ApkFile(File file) {
    super(file);
    hashesComputed = false;
    parseFailed    = false;
    cacheHashes = false;
    fileHashes  = null;
    signatures  = null;
    packageName = null;
  }

  public ApkFile(File file, boolean cache) {
    super(file);
    hashesComputed = false;
    parseFailed    = false;
    cacheHashes = cache;
    fileHashes  = null;
    signatures  = null;
    packageName = null;
  }

  @Override
  public final TargetType getType() {
    return TargetType.APK;
  }

  public final String getPackageName() {
    // Getters parse only while their own field is null and parseFailed is false. After a successful
    // parse, parseFailed stays false, so a field the parse left null makes every later call parse
    // again.
    if (packageName == null && !parseFailed) {
      parsePackage();
    }

    return packageName;
  }

  public final String getAppLabel() {
    if (appLabel == null && !parseFailed) {
      parsePackage();
    }

    return appLabel;
  }

  public final String getVersionName() {
    if (versionName == null && !parseFailed) {
      parsePackage();
    }

    return versionName;
  }

  public final String getInstaller() {
    if (installer == null && !parseFailed) {
      parsePackage();
    }

    return installer;
  }

  public final Set<String> getPermissions() {
    if (permissions == null && !parseFailed) {
      parsePackage();
    }

    return permissions;
  }

  /**
   * Parse stored package info for this APK file.
   */
  private void parsePackage() {
    boolean failed = true;
    String path = file.getAbsolutePath();
    Context ctx = ScanCore.getContext();
    PackageManager pm = ctx.getPackageManager();

    if (pm != null) {
      PackageInfo info;
      // GET_PERMISSIONS is what fills requestedPermissions.
      info = pm.getPackageArchiveInfo(path, PackageManager.GET_PERMISSIONS);

      if (info != null) {
        failed = false;
        packageName  = info.packageName;
        versionName = info.versionName;

        // Point the application info at the archive before loading its label.
        info.applicationInfo.sourceDir = path;
        info.applicationInfo.publicSourceDir = path;

        appLabel = info.applicationInfo.loadLabel(pm).toString();

        // permissions stays null when the archive requests none.
        if (info.requestedPermissions != null) {
          permissions = new HashSet<>();
          for (String permission : info.requestedPermissions) {
            permissions.add(permission);
          }
        }
        
        // The installer is looked up for the installed package with this name, not for the
        // archive. PackageManager throws IllegalArgumentException for a name that is not
        // installed.
        try {
          installer = pm.getInstallerPackageName(packageName);
          if (installer == null) {
            // unknown installer
              installer = "Unknown";
          }
          else if (installer.isEmpty()) {
            // package is most probably not installed
            installer = "NotInstalled";
          }
        }
        catch (IllegalArgumentException e) {
          // package is most probably not installed
            installer = "NotInstalled";
        }
      }
    }

    // Set only when the archive could not be read, so the getters do not parse it again.
    parseFailed = failed;
  }

  /**
   * Return true if a signature with the given digest is present; else false.
   *
   * @param sha1 The signature digest to search for.
   * @return True if found; else false.
   */
  public final boolean hasSignature(String sha1) {
    boolean found = false;

    if (sha1 != null) {
      // When the field is null, loadSignatures fills it, so the loop below reads the field. If
      // loading fails, found stays false.
      if (signatures != null || loadSignatures() != null) {
        for (ApkEntry e : signatures) {
          if (sha1.equalsIgnoreCase(e.sha1)) {
            found = true;
            break;
          }
        }
      }
    }

    return found;
  }

  /**
   * Collects hex SHA-1 digests from the JAR manifest for the required entries and for lib/
   * entries. Returns null when the archive has no AndroidManifest.xml, no signatures or no
   * manifest.
   */
  protected final Set<String> computeFileHashes() {
    if (!hashesComputed) {
      JarFile zip = null;
      try {
        zip = new JarFile(file);
        JarEntry entry = zip.getJarEntry("AndroidManifest.xml");
        if (entry != null) {
          // An archive without signatures leaves fileHashes null.
          if (signatures == null) {
            loadSignatures();
          }

          if (signatures != null) {
            Manifest mf = zip.getManifest();
            if (mf != null) {
              Map<String, Attributes> entries = mf.getEntries();
              fileHashes = new HashSet<String>();

              // Always hash these entries.
              int numRequiredEntries = REQUIRED_ENTRIES.length;
              for (int i = 0; i < numRequiredEntries; ++i) {
                Attributes attr = entries.get(REQUIRED_ENTRIES[i]);

                if (attr != null) {
                  // Manifest digests are Base64. They are stored as hex.
                  fileHashes.add(Hashes.hexFromBase64(attr.getValue("SHA1-Digest")));
                  entries.remove(REQUIRED_ENTRIES[i]);
                }
              }

              // Hash any native library code.
              for (Iterator<Map.Entry<String,Attributes>> i = entries.entrySet().iterator(); i.hasNext() && fileHashes.size() < 512;) {
                // The cap is checked before each entry, so the set holds at most 512 digests.
                // Duplicate digests count once.
                Map.Entry<String, Attributes> e = i.next();
                if (e.getKey().startsWith("lib/")) {
                  String sha1 = e.getValue().getValue("SHA1-Digest");
                  sha1 = Hashes.hexFromBase64(sha1);
                  fileHashes.add(sha1);
                }
              }
            }
            else {
              hashesComputed = true;
            }
          }
        }
        else {
          hashesComputed = true;
        }
      }
      catch (NegativeArraySizeException nase) { }
      catch (IOException ioe) {
        hashesComputed = true;
      } catch (Exception e) {
        hashesComputed = true;
      } finally {
        // Set on every path, so the hashes are computed at most once.
        hashesComputed = true;
        if (zip != null) {
          try {
            zip.close();
          }
          catch (IOException ioe) { }
        }
      }
    }

    return this.fileHashes;
  }

  /**
   * Load APK signature information from package manager.
   * @return Set of signatures.
   */
  public final Set<ApkEntry> loadSignatures() {
    // GET_SIGNATURES fills info.signatures. A result of null is not cached, so the next call asks
    // the package manager again.
    if (signatures == null) {
      PackageManager pm = ScanCore.getContext().getPackageManager();
      if (pm != null) {
        PackageInfo info = pm.getPackageArchiveInfo(file.getAbsolutePath(), PackageManager.GET_SIGNATURES);

        if (info != null) {
          signatures = null;
          if (info.signatures != null ) {
            signatures = new HashSet<>(info.signatures.length);

            for (Signature s : info.signatures) {
              byte[] data = s.toByteArray();
              ApkEntry entry = new ApkEntry(Hashes.sha1Hex(data), Base64.encodeToString(data, Base64.NO_WRAP));
              signatures.add(entry);
            }
          }
        }
      }
    }

    return signatures;
  }
}
