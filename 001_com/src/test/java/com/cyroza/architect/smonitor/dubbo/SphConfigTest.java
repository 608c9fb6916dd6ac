/*
 * Subclasses SphConfig so the tests can call its protected helpers and set sphHome directly. One
 * test checks which declared methods are kept and how their @Sph valves add up. The other writes a
 * small status file and loads it through initConfig, expecting a registered key to change and an
 * unknown key to be skipped.
 */
package com.cyroza.architect.smonitor.dubbo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.cyroza.architect.smonitor.annotation.Sph;
import com.taobao.common.smonitor.SphDRuntime;
import com.taobao.common.stable.CtSph;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Method;
import java.util.Set;

import org.junit.Test;

public class SphConfigTest extends SphConfig {

    static class Service {
        @Sph(countValve = 10)
        public void a() {
        }

        @Sph(countValve = 20)
        protected void b() {
        }

        @Sph(countValve = 0)
        public void c() {
        }

        public void d() {
        }

        private void hidden() {
        }

        public static void shared() {
        }
    }

    @Test
    public void countsCallableMethodsAndTheirValves() {
        // Service declares six methods, and the filter is expected to leave four of them.
        Set<Method> methods = filterMethod(Service.class.getDeclaredMethods());
        assertEquals(4, methods.size());
        // The first figure is the sum of the @Sph valves 10, 20 and 0, giving 30; the second is
        // expected to be 2.
        assertArrayEquals(new int[] {30, 2}, calculateCount(methods));
    }

    @Test
    public void loadsTheStatusFile() throws Exception {
        CtSph sph = new CtSph("com.foo.ConfigService", 3);
        SphDRuntime.putSph("com.foo.ConfigService", sph);
        File file = File.createTempFile("sph", ".conf");
        FileWriter writer = new FileWriter(file);
        writer.write("com.foo.ConfigService.cv=7\nunknown.Service.cv=1\n");
        writer.close();
        // sphHome points initConfig at the temporary file; the unknown.Service line has no
        // registered sph and is expected to be skipped without failing the load.
        sphHome = file.getPath();
        initConfig();
        // The cv=7 line moves the live count valve from 3 to 7.
        assertEquals(7, sph.getCountValve().get());
        file.delete();
    }
}
