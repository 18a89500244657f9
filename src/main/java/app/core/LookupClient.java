/*
 * Sends a batch of detection hashes to a remote lookup service and writes each answer back into
 * the matching Detection's score, label and permissions, caching cacheable answers in the shared
 * ResultStore. lookup picks up to 50 unresolved hashes, resets retryCount and calls fetchStatuses.
 * fetchStatuses returns a numeric code: 0 for success, 100 for a bad URL or bad JSON, 102 for an
 * authentication failure, 103 for a cancel and 104 for an I/O or authentication network error.
 * lookup maps that code, together with the allOk, networkError and authNetworkError flags and the
 * last* transfer counters, to a LookupStatus. Setting cancelled while a fetch runs makes it return
 * 103 at its next check.
 */
package app.core;

import app.core.HttpSupport.Factory;
import app.core.LookupClient.LookupResult.LookupStatus;
import app.core.Detections.Detection;

import com.telteno.ufo.doorman.UltralightAuthNetworkException;
import com.telteno.ufo.doorman.UltralightAuthenticationException;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class LookupClient {
    
    public LookupConfig config;
    /**
     * Checked before the request is built, before it is sent, before each entry is parsed and in
     * the exception handlers; lookup clears it at the start of each batch.
     */
    public boolean cancelled            = false;
    public HttpExchange connection;
    /**
     * Cleared when any hash is missing from the reply, is null there or lacks the status field;
     * lookup then reports ERROR instead of OK, unless more items remain.
     */
    private boolean allOk;
    /**
     * Counts retries after a returned 102 across the recursive calls of one fetch; only lookup
     * resets it.
     */
    private int retryCount;    
    private Factory factory;
    /**
     * Static, so every instance shares one store, and each constructor replaces it for all of
     * them.
     */
    static ResultStore store;

    public LookupClient(final LookupConfig config){
        factory = new Factory();
        store = ResultStore.open(ScanCore.getContext());
        retryCount= 0;
        allOk = true;
        this.config = config;
    }
    
    /**
     * Writes each key followed by a newline, so keys a and b give "a\nb\n" in HashMap order; an
     * empty map gives an empty string.
     */
    private static final String joinKeys(final Map<String,Detection> keys){
        StringBuilder sb = new StringBuilder();
        Iterator<String> i = keys.keySet().iterator();
        for(;i.hasNext();){
            sb.append(i.next()).append("\n");
        }
        return sb.toString();            
    }
    
	/**
	 * Copied from the connection after each request and read by lookup to fill LookupResult;
	 * zeroed at the start of every fetch, so a fetch cancelled before sending reports zeros.
	 */
	private long     lastElapsed = 0,
                     lastRetries = 0,
	                 lastSize = 0;
	                 
	                 
	/**
	 * Set only by the authentication network exception handler; for code 104 it lets lookup report
	 * AUTHENTICATION_TIMEOUT instead of ERROR.
	 */
	private boolean authNetworkError=false;
	/**
	 * Assigned only after execute returns, and not cleared at the start of a fetch, so it holds
	 * the value from the last exchange that completed.
	 */
	private boolean networkError;

	private final int fetchStatuses(final Map<String,Detection> source, final boolean useCache){
        authNetworkError=false;
        allOk                   = true;
        lastElapsed     = lastRetries = lastSize = 0;
        try{
            // The cancel check, URL building and creation of connection all run under this
            // object's lock.
            synchronized(this){
                if (cancelled) return 103;
                StringBuilder url = new StringBuilder(config.getUrl("lorsp","fr"));    
                boolean firstParam=true;
                
				// When this setting is on, appendOption writes the first query part, so every
				// config parameter after it is joined with "&".
				if (SettingsReader.getInstance().isEnabled("ULSETT_a4")) {
					LookupConfig.appendOption(url, true);
					firstParam=false;
				}
                
                Map<String,String> params = config.getParams("lorsp","fr");
                if (params!=null && params.size()>0){
                    Iterator<String> iter=params.keySet().iterator();
                    while(iter.hasNext()){
                        String key=iter.next();
                        // The first parameter opens with "?", later ones with "&"; params {a=1,
                        // b=2} give "?a=1&b=2", or "&a=1&b=2" after the option. Values are
                        // appended unencoded.
                        url.append(firstParam?"?":"&")
                        .append(key)
                        .append("=")
                        .append(params.get(key));
                        firstParam = false;
                    }
                }
                URL u = new URL(url.toString());
                
               Map<String,String> headers = config.getHeaders("lorsp","fr");                
               String userAgent = AgentProvider.build(ScanCore.getContext());
               connection = new  HttpExchange(u, 10000, "text/plain; charset=utf-8",headers,userAgent,false);
            }
            // Starts at 103, so a cancel that lands after the lock is released skips execute and
            // still returns 103.
            int result = 103;
            if (!cancelled) result = connection.execute(joinKeys(source), 0);
            // 102 gets up to two retries after config.reset(), so at most three requests.
            // retryCount is reset by lookup, not here.
            if (result == 102 && retryCount<2) {
                retryCount++;
                config.reset();
                // The recursive call rebuilds the URL and connection from the reset config and
                // zeroes the flags and counters again.
                return fetchStatuses(source, useCache);
            }
            // Reached for every code that execute returns other than a retried 102, so the
            // counters are recorded for failures too.
            String body = connection.response.toString();
            lastElapsed = connection.elapsed;
            lastRetries = connection.retries;
            lastSize    = connection.bytes;
			networkError = connection.networkError;
            if ((result==0)){
                JSONObject jData    = new JSONObject(body);
                // A value of 1 for this setting makes the status come from "gen_r"; any other
                // value reads "fso_r".
                String statusField      = SettingsReader.getInstance().getLong("ULSETT_z29")==1?"gen_r":"fso_r";
                for(Map.Entry<String, Detection> e : source.entrySet()){
                    synchronized(this){
                        if (cancelled) return 103;
                    }
                    final String k = e.getKey();
                    if (k==null) continue;
                    final Detection detection = e.getValue();
                    // A hash absent from the reply scores -2 and one mapped to JSON null scores
                    // -3; neither is cached. An object without the status field keeps the score
                    // -4.
                    if (!jData.has(k)) {
                        allOk = false;
                        detection.score = -2;
                        continue;
                    } else if (jData.isNull(k)) {
                        allOk = false;
                        detection.score = -3;
                        continue;
                    }
                    JSONObject dt = jData.getJSONObject(k);
                    // An entry is cached only when useCache is true and the reply has both the
                    // status field and "ttls".
                    boolean cacheable= useCache;
                    int statusCode=-4;
                    
                    if (dt.has(statusField)){
                        statusCode  = dt.getInt(statusField);
                    } else {
                        allOk = false;
                        cacheable = false;
                    }
                    detection.score   = statusCode; 
                    
                    // "ttls" is counted in seconds: the expiry is now plus ttls*1000 ms, so ttls
                    // 60 expires 60000 ms after this moment.
                    int timeToLive = 0;
                    if (dt.has("ttls"))
                        timeToLive =dt.getInt("ttls");
                    else 
                        cacheable = false;
                                      
                    String label = null, notPerm=null;
                    if (dt.has("infname2")) {
                        label = dt.getString("infname2");
                        detection.label = label;
                    }

                    if (dt.has("cert_limit")) {
                            JSONObject certLimit = dt.getJSONObject("cert_limit");
                            if (certLimit.has("not_perm")) {
                                notPerm = certLimit.getString("not_perm");
                                detection.permissions = notPerm;
                            }
                    }

                    if (cacheable){
                        store.clear();
                        store.add(new CacheEntry(
                                k,   
                                System.currentTimeMillis()+(timeToLive)*1000L, 
                                statusCode,
                                label,
                                1,
                                notPerm
                        ));
                    }
                }
                result = 0; //all good
            }
            return result;
        }catch (final MalformedURLException mfe){
            return 100;
        }catch (final IOException ioe){
            if (cancelled) return 103;
            return 104;
        }catch (final JSONException je){
            return 100;
        }catch(final UltralightAuthenticationException lae){
            return cancelled ? 103 : 102;                
        }catch(final UltralightAuthNetworkException lae){
            authNetworkError = true;
            return cancelled ? 103 : 104;                
        }
    }
    
    /**
     * Builds one batch and reports how it went; call it again after OK_MORE_AVAILABLE to process
     * the next batch.
     */
    public final LookupResult lookup(final List<Detection> unresolved){
        cancelled = false;
        final Map<String,Detection> working = new HashMap<String,Detection>();
        final Iterator<Detection> i =  unresolved.iterator();
        for(;i.hasNext();){
            final Detection d       = i.next();
            final String k 			= d.hash;
            // Only detections with a non-empty hash and a negative score are looked up; duplicate
            // hashes collapse, the later Detection replacing the earlier.
            final boolean un		= (d.score<0);
            if (!(k==null || k.length()==0 || !un)){
                working.put(k,d);
            }
            // The size check runs after the put, so the loop stops with exactly 50. Given 120
            // unresolved items, the first call sends 50 and i.hasNext() then reports more, though
            // it only means unread items remain, not that they need a lookup.
            if (working.size()==50) break;
        }
        LookupResult result     = null;
        final int workingSize   = working.size();
                
        // An empty batch reports OK with whatever counter values the previous fetch left behind.
        if (workingSize != 0){
            retryCount = 0;
            int returnCode  = fetchStatuses(working, true);
            if (returnCode == 0){
                // Remaining items take priority over allOk, so partial failures in a batch are
                // reported as OK_MORE_AVAILABLE.
                if (i.hasNext()){
                	result = new LookupResult(LookupStatus.OK_MORE_AVAILABLE, lastRetries, lastElapsed, lastSize);
                } else if (!allOk)      
                    result = new LookupResult(LookupStatus.ERROR, lastRetries, lastElapsed, lastSize);
                else result = new LookupResult(LookupStatus.OK, lastRetries, lastElapsed, lastSize);
            } else if (returnCode == 103) result = new LookupResult(LookupStatus.CANCELLED, lastRetries, lastElapsed, lastSize);
            else if (returnCode == 102) result = new LookupResult(LookupStatus.EXPIRED, lastRetries, lastElapsed, lastSize);
            else if (	(returnCode == 104) && 
            			(networkError)) result = new LookupResult(LookupStatus.ERROR_TIMEOUT, lastRetries, lastElapsed, lastSize);
            else if (	(returnCode == 104) && 
        					(authNetworkError)) result = new LookupResult(LookupStatus.AUTHENTICATION_TIMEOUT, lastRetries, lastElapsed, lastSize);
            else result = new LookupResult(LookupStatus.ERROR, lastRetries, lastElapsed, lastSize);
        } else result = new LookupResult(LookupStatus.OK, lastRetries, lastElapsed, lastSize);
        return result;
    }	

	public static final class LookupResult {
		
		/**
		 * ERROR_NO_NETWORK is never produced by lookup.
		 */
		public static enum LookupStatus {
			OK,
			OK_MORE_AVAILABLE,
			ERROR,
			ERROR_TIMEOUT,
			CANCELLED,
			EXPIRED,
			AUTHENTICATION_TIMEOUT,
			ERROR_NO_NETWORK
		}
		
		public LookupResult(LookupStatus status, long retries, long elapsed, long bytes) { 
			this.status = status; 
			this.retries = retries;
			this.elapsed = elapsed;
			this.bytes = bytes;
		}
		/**
		 * status can be reassigned after construction; the three counters cannot.
		 */
		public LookupStatus status;
		public final long elapsed, retries, bytes;
	}
	
}
