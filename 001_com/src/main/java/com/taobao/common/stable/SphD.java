/*
 * Keeps a process-wide registry from string keys to SphO holders, so callers can register a Sph,
 * look it up, snapshot all of them, or reach a holder's per-method map.
 */
package com.taobao.common.stable;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SphD {

    // String key For URL
    protected static Map<String, SphO> interfaseSphMap = new ConcurrentHashMap<String, SphO>();

    public static Sph getInterfaseSph(String key) {
        // Looks up the key exactly as given, while putSph stores a rewritten key, so callers must
        // pass the rewritten form.
        if (interfaseSphMap.containsKey(key))
            return interfaseSphMap.get(key).getSph();
        else
            return null;
    }

    public static SphO putSph(String key, Sph sph) {
        SphO spho = new SphO(sph);
        interfaseSphMap.put(replaceKeyWord(key), spho);
        return spho;
    }

    /**
     * Example: "/a:b?c" becomes "_a_b_c".
     */
    private static String replaceKeyWord(String key) {
        key = key.replace('?', '_');
        key = key.replace(':', '_');
        key = key.replace('/', '_');
        return key;
    }

    public static Map<String, Sph> getAllSphs() {

        // A fresh HashMap, so callers can change it without touching the registry; the Sph objects
        // themselves are shared.
        Map<String, Sph> sphs = new HashMap<String, Sph>();
        for (Map.Entry<String, SphO> entry : interfaseSphMap.entrySet()) {
            sphs.put(entry.getKey(), entry.getValue().getSph());
        }
        return sphs;

    }

    public static Map<String, Sph> getAllMethodSphs(String key) {
        // Returns the holder's live map, not a copy; for an unregistered key, get returns null and
        // this line throws NullPointerException.
        return interfaseSphMap.get(key).getMethodSphMap();
    }

}
