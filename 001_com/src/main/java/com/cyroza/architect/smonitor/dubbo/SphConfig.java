/*
 * Base for configuration classes. initConfig loads the limiter runtime from sphHome, filterMethod
 * keeps the non-private, non-static methods of a type, and calculateCount totals their @Sph count
 * limits.
 */
package com.cyroza.architect.smonitor.dubbo;

import com.cyroza.architect.smonitor.annotation.Sph;
import com.taobao.common.smonitor.SphDRuntime;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashSet;
import java.util.Set;

public abstract class SphConfig {
    private static final String SystemPropertyConf = "com.cyroza.sphConf";
    /**
     * Read once when the class loads, from the com.cyroza.sphConf system property or the default
     * path.
     */
    public static String sphHome = System.getProperty(SystemPropertyConf, "/app/data/sswitch.conf");

    protected void initConfig() {
        SphDRuntime.init(sphHome);
    }

    protected Set<Method> filterMethod(Method[] methods) {
        Set<Method> methodsMaps = new HashSet<Method>();
        // Null or empty input yields an empty set.
        if (methods != null && methods.length > 0) {
            for (Method method : methods) {
                if (!Modifier.isPrivate(method.getModifiers()) && !Modifier.isStatic(method.getModifiers())) {
                    methodsMaps.add(method);
                }
            }
        }
        return methodsMaps;
    }

    /**
     * Returns the sum of countValve values above zero and the number of methods without such a
     * value; for example, limits of 10 and 0 plus one unannotated method give [10, 2].
     */
    protected int[] calculateCount(Set<Method> methods) {
        int[] sumCount = new int[2];
        int sumCountValue = 0, noAnnotationMethodCount = 0;
        for (Method method : methods) {
            Sph methodSph = method.getAnnotation(Sph.class);
            if (methodSph != null && methodSph.countValve() > 0) {
                sumCountValue += methodSph.countValve();
                continue;
            }
            noAnnotationMethodCount++;
        }
        sumCount[0] = sumCountValue;
        sumCount[1] = noAnnotationMethodCount;
        return sumCount;
    }
}
