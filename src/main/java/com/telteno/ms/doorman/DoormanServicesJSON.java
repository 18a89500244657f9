/*
 * Gson parses the token service reply into this type, and its nested classes mirror the JSON
 * objects. This turns the license state and expiry and the allowed dis2 analytics endpoint,
 * headers, params and ttl into plain fields.
 */
package com.telteno.ms.doorman;

import java.util.ArrayList;
import java.util.HashMap;

public class DoormanServicesJSON {

    public AllowedApis allowed_apis;
    /**
     * Under the lower-case-with-underscores policy, snake_case names like this one match the JSON
     * keys directly.
     */
    public ArrayList<String> denies_apis;
    public License license;

    public class License {
        public String expires;
        public Service service;
        public String state;

        public class Service {
            public Dis2 dis2;

            public class LicenseStatus {
                public String expires;
                public String state;
            }

            public class Dis2 {
                public LicenseStatus analytics;
            }
        }
    }

    public class AllowedApis {

        public Dis2 dis2;

        public class Dis2 {
            public Analytics analytics;

            public class Analytics {
                public HashMap<String, String> headers;
                public HashMap<String, String> params;
                /**
                 * Under that policy, this field is read from the service_url key.
                 */
                public String serviceUrl;
                public int ttl;
            }
        }
    }
}
