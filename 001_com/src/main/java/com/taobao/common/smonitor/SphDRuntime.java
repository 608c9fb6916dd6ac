package com.taobao.common.smonitor;

import com.taobao.common.stable.CtSph;
import com.taobao.common.stable.LogUtil;
import com.taobao.common.stable.SphCons;
import com.taobao.common.stable.SphD;
import com.taobao.common.stable.SphO;
import com.taobao.common.stable.ValveType;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.Properties;

/**
 * The sph registry, and the switch status file: key.cv, key.av, key.t and key.invalidate pairs, as
 * the set command takes them. A key may hold dots; the valve name is what follows the last dot.
 * A null path means SphCons.DEFAULT_CONF_PATH; a failing read or write is only logged.
 */
public class SphDRuntime extends SphD {

    /**
     * Applies each pair of the file to the registered sph of its key; other keys are skipped.
     */
    public static void init(String path) {
        path = path == null ? SphCons.DEFAULT_CONF_PATH : path;
        Properties properties = new Properties();
        try (InputStream in = new FileInputStream(path)) {
            properties.load(in);
            for (Map.Entry<Object, Object> entry : properties.entrySet()) {
                String name = entry.getKey().toString().trim();
                int dot = name.lastIndexOf('.');
                CtSph sph = dot < 0 ? null : (CtSph) getInterfaseSph(name.substring(0, dot));
                if (sph != null) {
                    apply(sph, name.substring(dot + 1), Integer.parseInt(entry.getValue().toString().trim()));
                }
            }
        } catch (Exception e) {
            LogUtil.info("load sph conf failed: " + path + " " + e);
        }
    }

    public static void write(String path) {
        path = path == null ? SphCons.DEFAULT_CONF_PATH : path;
        Properties properties = new Properties();
        for (Map.Entry<String, SphO> entry : interfaseSphMap.entrySet()) {
            String key = entry.getKey();
            CtSph sph = (CtSph) entry.getValue().getSph();
            properties.setProperty(key + ".cv", String.valueOf(sph.getDefaultCountValve()));
            properties.setProperty(key + ".av", String.valueOf(sph.getAvgElpasedValve()));
            if (sph.getValveType() != null) {
                properties.setProperty(key + ".t", String.valueOf(sph.getValveType().getIntValue()));
            }
            properties.setProperty(key + ".invalidate", sph.isInvalidate() ? "1" : "0");
        }
        try (OutputStream out = new FileOutputStream(path)) {
            properties.store(out, "stable-switch status");
        } catch (Exception e) {
            LogUtil.info("write sph conf failed: " + path + " " + e);
        }
    }

    private static void apply(CtSph sph, String valve, int value) {
        if ("cv".equals(valve)) {
            sph.setDefaultCountValve(value);
        } else if ("t".equals(valve)) {
            sph.setValveType(ValveType.getValveType(value));
        } else if ("av".equals(valve)) {
            sph.setAvgElapsedValve(value);
        } else if ("b".equals(valve)) {
            sph.setEffectCount(value);
        } else if ("invalidate".equals(valve)) {
            sph.setInvalidate(value == 1);
        }
    }
}
