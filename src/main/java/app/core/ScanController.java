package app.core;

import com.telteno.ufo.Infection;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Scan controller.
 *
 * Gets the local verdict for one scan target and, where that gives no final verdict,
 *  does reputation lookups with the lookup client, retrying as the policy allows.
 */
public final class ScanController {
  /**
   * Cleared at the start of every scan call. Another thread may set it while lookups run.
   */
  private boolean             stopRequested;

  public final LookupClient   lookupClient;
  /**
   * Holds the policy only while waitForRetry runs. It is null otherwise.
   */
  public RetryPolicy          waitingPolicy;

  /**
   * Instantiate
   * @param lookupClient Lookup client.
   */
  public ScanController(LookupClient lookupClient) {
    this.stopRequested = false;
    this.waitingPolicy = null;
    this.lookupClient  = lookupClient;
  }

  /**
   * Scan the given target and return a verdict, calling lookup logic as required.
   * @param target Scan target.
   * @param infection Infection data passed to the scan engine.
   * @param policy Retry policy; may be null.
   * @param details Record that receives the result details.
   */
  public final ScanCore.VerdictCode scan(ScanTarget target, Infection infection, RetryPolicy policy, ScanRecord details) {
    ScanEngine.Verdict verdict;
    details.level = ScanEngine.Verdict.VerdictLevel.NORMAL;
    // A stop requested before this call does not carry over into this scan.
    setStopRequested(false);

    verdict = new ScanEngine.Verdict(ScanCore.VerdictCode.UNKNOWN, ScanEngine.Verdict.VerdictLevel.NORMAL);
    List<Detections.Detection> detections = ScanEngine.collectDetections(target);

    // With no detections there is nothing to look up. details.level has already been set to
    // NORMAL.
    if (detections.size() == 0) {
      return ScanCore.VerdictCode.UNKNOWN;
    }

    String logmsg;
    SettingsReader settings = SettingsReader.getInstance();
    // When this setting is off, verdict stays UNKNOWN, so the lookup loop below always runs.
    if (settings.isEnabled("ULSETT_z2")) {
      LookupClient.store.clear();
      // check reputation cache
      for (Detections.Detection d : detections) {
        if (d.hash != null && d.hash.length() != 0) {
          // get categories from reputation store
          final CacheEntry entry = LookupClient.store.get(d.hash);
          if (entry != null) {
            d.label    = entry.label;
            d.score    = entry.score;
            d.permissions = entry.permissions;
            if (entry.flag == 2) {
              d.mind = true;
            }
          }
        }
      }

      verdict = ScanEngine.scan(target, detections, infection);
    }

    logmsg = "cfr: " + verdict.verdictCode.code + " " + verdict.level.value + " (" + target.getName() + ")";
    Logs.write("Ultralight", logmsg);

    // True for any final verdict, including the infected ones and CANCELLED. Any other code goes
    // to reputation lookups.
    boolean finalVerdict = verdict.verdictCode == ScanCore.VerdictCode.CANCELLED  ||
                    verdict.verdictCode == ScanCore.VerdictCode.CLEAN      ||
                    verdict.verdictCode == ScanCore.VerdictCode.INFECTED   ||
                    verdict.verdictCode == ScanCore.VerdictCode.INFECTED_PUA;

    // If the local check gave a final verdict, the scan is done; else do reputation lookups.
    if (!finalVerdict) {
      boolean retry = !isStopped();
      // Starts as ERROR so that, if the loop never runs, the checks below return ERROR, or
      // CANCELLED when a stop was requested.
      LookupClient.LookupResult result = new LookupClient.LookupResult(LookupClient.LookupResult.LookupStatus.ERROR, 0, 0, 0);

      NetworkStatus networkStatus = NetworkStatus.getInstance();

      while (retry && !isStopped()) {
        if (networkStatus.isConnected(ScanCore.getContext())) {
          // Delegate to the lookup client.
          result = lookupClient.lookup(detections);
          ScanTiming.Status timingResultCode = ScanTiming.Status.SUCCESS;

          // Translate the lookup status for the timing record.
          switch (result.status) {
            case AUTHENTICATION_TIMEOUT:
            case ERROR_TIMEOUT:
              timingResultCode = ScanTiming.Status.TIMEOUT;
              break;

            case ERROR:
            case EXPIRED:
            case CANCELLED:
              timingResultCode = ScanTiming.Status.ERROR;
              break;

            case OK:
            case OK_MORE_AVAILABLE:
              timingResultCode = ScanTiming.Status.SUCCESS;
              break;
          }

          // No timing record for authentication timeouts.
          if (result.status != LookupClient.LookupResult.LookupStatus.AUTHENTICATION_TIMEOUT) {
            long elapsed = result.elapsed;
            long retries = result.retries;
            long bytes = result.bytes;

            // The first timed lookup creates the record, and later retries add to it.
            if (details.timing == null) {
              details.timing = new ScanTiming(timingResultCode, elapsed, retries, bytes);
            } else {
              details.timing.update(timingResultCode,
                                                   elapsed, retries, new ArrayList<>(Arrays.asList(bytes)));
            }
          }
        }
        else {
          result.status = LookupClient.LookupResult.LookupStatus.ERROR_NO_NETWORK;
          if (policy != null) {
            policy.onProgress(100);
          }
        }

        // Retry scan.
        verdict = ScanEngine.scan(target, detections, infection);
        details.level = verdict.level;
        finalVerdict = verdict.verdictCode == ScanCore.VerdictCode.CANCELLED  ||
                verdict.verdictCode == ScanCore.VerdictCode.CLEAN      ||
                verdict.verdictCode == ScanCore.VerdictCode.INFECTED   ||
                verdict.verdictCode == ScanCore.VerdictCode.INFECTED_PUA;

        if (finalVerdict) {
          break;
        }

        // OK_MORE_AVAILABLE is not listed here, so retry keeps its value and the loop looks up
        // again until a final verdict or a stop request.
        switch (result.status) {
          case CANCELLED:
          case EXPIRED:
          case OK:
            retry = false;
            break;

          case AUTHENTICATION_TIMEOUT:
          case ERROR_TIMEOUT:
          case ERROR_NO_NETWORK:
          case ERROR:
            // Retries only when the policy allows a retry or a delay. The result of waitForRetry
            // then decides whether the loop continues.
            retry = policy != null && (policy.retries > 0 || policy.delayMillis > 0);
            if (retry) {
              this.waitingPolicy = policy;
              retry = this.waitingPolicy.waitForRetry();
              this.waitingPolicy = null;
            }
            break;
        }
      }

      logmsg =  "fr: " + verdict.verdictCode.code + " " + verdict.level.value + " (" + target.getName() + ")";
      Logs.write("Ultralight", logmsg);

      // Scan was aborted.
      if (result.status == LookupClient.LookupResult.LookupStatus.CANCELLED || this.stopRequested) {
        return ScanCore.VerdictCode.CANCELLED;
      }

      // Expired lookups are reported as such.
      if (result.status == LookupClient.LookupResult.LookupStatus.EXPIRED) {
        return ScanCore.VerdictCode.EXPIRED;
      }

      // Authentication timeouts are reported as authentication errors.
      if (result.status == LookupClient.LookupResult.LookupStatus.AUTHENTICATION_TIMEOUT) {
        return ScanCore.VerdictCode.AUTHENTICATION_ERROR;
      }

      // No verdict and no OK lookup: report the network or general error.
      if (!finalVerdict && !(result.status == LookupClient.LookupResult.LookupStatus.OK)) {
        if (result.status == LookupClient.LookupResult.LookupStatus.ERROR_NO_NETWORK) {
          applyResult(details, verdict, false);

          return ScanCore.VerdictCode.ERROR_NO_NETWORK;
        }
        return ScanCore.VerdictCode.ERROR;
      }

      // The verdict came after a reputation lookup.
      applyResult(details, verdict, false);

      // An OK lookup that still gives no final verdict also ends here and returns the engine's
      // code.
      return verdict.verdictCode;
    }
    else {
      applyResult(details, verdict, true);
    }

    details.level = verdict.level;

    return verdict.verdictCode;
  }

  /**
   * Apply result of local verdict or reputation lookup to the temp record while
   * it is still being processed and constructed.
   *
   * @param record Temp record being constructed.
   * @param verdict Verdict of scan engine.
   * @param local Verdict given out of reputation cache?
   */
  private static void applyResult(final ScanRecord record, ScanEngine.Verdict verdict, boolean local) {
    // Codes other than these three leave the record unchanged.
    if (verdict.verdictCode == ScanCore.VerdictCode.INFECTED) {
      record.category = ScanRecord.Category.MALWARE;
      record.origin = local ?
        ScanRecord.Origin.CACHE_DETECTION : ScanRecord.Origin.ORSP_DETECTION;
    }
    else if (verdict.verdictCode == ScanCore.VerdictCode.INFECTED_PUA) {
      record.category = ScanRecord.Category.PUA;
      record.origin = local ?
        ScanRecord.Origin.CACHE_DETECTION : ScanRecord.Origin.ORSP_DETECTION;
    }
    else if (verdict.verdictCode == ScanCore.VerdictCode.CLEAN) {
      record.category = ScanRecord.Category.CLEAN;

      switch (verdict.level) {
        case NORMAL:
          record.origin = local ?
            ScanRecord.Origin.CACHE_CLEAN : ScanRecord.Origin.ORSP_CLEAN;
          break;

        case _101:
          record.origin = local ?
            ScanRecord.Origin.CACHE_101 : ScanRecord.Origin.ORSP_101;
          break;

        // MIND always marks a cache origin, whatever the value of local.
        case MIND:
          record.origin = ScanRecord.Origin.CACHE_NODETECTION;
          break;

        default:
          break;
      }
    }
  }

  /**
   * Set true to stop processing immediately.
   * @param stopped True to stop.
   */
  public final synchronized void setStopRequested(boolean stopped) {
    // Shares the object lock with isStopped, so a stop set from another thread is seen by the scan
    // thread.
    stopRequested = stopped;
  }

  /**
   * Return true if stop requested.
   *
   * @return True if work should be aborted; else false.
   */
  private synchronized boolean isStopped() {
    return stopRequested;
  }
}
