/*
 * Drives Console.command against sph objects put in the static SphDRuntime registry. set takes
 * &-joined key.valve=value pairs and echoes each applied pair. wcf writes the status of the
 * registered sph objects to a file, and rcf loads it back. bip stores an address list, and an
 * unknown command answers with the help text.
 */
package com.taobao.common.stable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.taobao.common.smonitor.SphDRuntime;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;

public class ConsoleTest {

    @Test
    public void showListsARegisteredSphWithItsFigures() {
        CtSph sph = new CtSph("console.show", 7, 300, ValveType.COUNT_AND_AVGELAPSED_VALVE_TYPE);
        SphDRuntime.putSph("console.show", sph);
        sph.entry();
        String show = Console.command("show", null);
        // One entry on a valve of 7 with an avg-elapsed valve of 300 is expected as the row
        // console.show 7 1 1 0 0 300 0 2.
        assertTrue(show, show.matches("(?s).*\nconsole\\.show\\s+7\\s+1\\s+1\\s+0\\s+0\\s+300\\s+0\\s+2\\s*\n.*"));
    }

    @Test
    public void setChangesTheSphAndAnswersAnUnknownKeyWithAnError() {
        CtSph sph = new CtSph("consoleSet", 10);
        SphDRuntime.putSph("consoleSet", sph);
        // The pairs set cv, t, av, b and invalidate on consoleSet; missing has no sph and yields
        // error command in place of an echo line.
        String result = Console.command("set", "consoleSet.cv=3&consoleSet.t=2&consoleSet.av=150&consoleSet.b=4"
                + "&consoleSet.invalidate=1&missing.cv=1");
        assertEquals("consoleSet.cv=3\nconsoleSet.t=2\nconsoleSet.av=150\nconsoleSet.b=4\nconsoleSet.invalidate=1\n"
                + "error command\n", result);
        assertEquals(3, sph.getCountValve().get());
        // t=2 is turned into COUNT_AND_AVGELAPSED_VALVE_TYPE, and b sets the effect count to 4.
        assertEquals(ValveType.COUNT_AND_AVGELAPSED_VALVE_TYPE, sph.getValveType());
        assertEquals(150, sph.getAvgElpasedValve());
        assertEquals(4, sph.getEffectCount());
        assertTrue(sph.isInvalidate());
    }

    @Test
    public void writtenStatusIsLoadedBack() throws Exception {
        CtSph plain = new CtSph("consoleConf", 12, 400, ValveType.COUNT_AND_AVGELAPSED_VALVE_TYPE);
        // A key with dots checks that only the text after the last dot is read as the valve name
        // when the file is loaded.
        CtSph dotted = new CtSph("com.foo.DemoService", 8);
        SphDRuntime.putSph("consoleConf", plain);
        SphDRuntime.putSph("com.foo.DemoService", dotted);
        dotted.setInvalidate(true);
        File file = File.createTempFile("sswitch", ".conf");
        // wcf takes path=file and answers with the path it wrote.
        assertEquals("write conf to " + file, Console.command("wcf", "path=" + file));

        // The values change after writing, so the load below can be seen to restore them.
        Console.command("set", "consoleConf.cv=1&consoleConf.t=0&consoleConf.av=9");
        dotted.setDefaultCountValve(2);
        dotted.setInvalidate(false);
        assertEquals("load conf from " + file, Console.command("rcf", "path=" + file));

        // rcf puts back 12, the valve type and 400 for the plain key, and 8 with invalidate for
        // the dotted one.
        assertEquals(12, plain.getCountValve().get());
        assertEquals(ValveType.COUNT_AND_AVGELAPSED_VALVE_TYPE, plain.getValveType());
        assertEquals(400, plain.getAvgElpasedValve());
        assertEquals(8, dotted.getDefaultCountValve());
        assertTrue(dotted.isInvalidate());
        // With the file deleted the load fails, and as the assertion shows it leaves the valve at
        // 8.
        file.delete();
        Console.command("rcf", "path=" + file);
        assertEquals(8, dotted.getDefaultCountValve());
    }

    @Test
    public void bipAndHelp() {
        // bip stores the comma-separated list in SphCons.BIPLIST and echoes it.
        assertEquals("10.0.0.1,10.0.0.2", Console.command("bip", "bip=10.0.0.1,10.0.0.2"));
        assertEquals(Arrays.asList("10.0.0.1", "10.0.0.2"), SphCons.BIPLIST);
        // An unknown command returns the help text, starting with the show entry and without any
        // error.
        String help = Console.command("nothing", null);
        assertTrue(help.startsWith("show command=show"));
        assertFalse(help.contains("error"));
    }

    @Test
    public void scratchMainsRun() throws Exception {
        // Runs both main methods; LogUtil.main is expected to leave its line at the end of
        // logs/sph.log under the user's home, read back as GBK.
        Console.main(new String[0]);
        LogUtil.main(new String[0]);
        File log = new File(System.getProperty("user.home"), "logs/sph.log");
        String text = new String(Files.readAllBytes(log.toPath()), "GBK");
        assertTrue(text.endsWith(" sdfsfd" + System.lineSeparator()));
    }
}
