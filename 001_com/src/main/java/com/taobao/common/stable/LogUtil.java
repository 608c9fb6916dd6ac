/*
 * Sets up, once at class load, a dedicated log4j logger named sphlog. It writes INFO and above to
 * sph.log in a logs folder under the user's home directory, rolls the file daily and encodes it as
 * GBK. info and getLogger expose that logger to the guards.
 */
package com.taobao.common.stable;

import java.io.File;
import java.io.IOException;

import org.apache.log4j.DailyRollingFileAppender;
import org.apache.log4j.FileAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;

/**
 * <p>
 * for sph
 * </p>
 * 
 */
public class LogUtil {

    private static final String GBK = "GBK";

    private static final String YYYY_MM_DD = "'.'yyyy-MM-dd";

    private static final String M_N = "%d{dd HH:m:ss} %m%n";

    private static Logger sphLog = Logger.getLogger("sphlog");
    
    private static final String DIR_NAME = "logs";
    private static final String FILE_NAME = "sph.log";
    private static final String USER_HOME = "user.home";
    static {
        PatternLayout layout = new PatternLayout(M_N);
        String userHome = System.getProperty(USER_HOME);
        // Adds the separator when it is missing, so the logs folder goes inside the home directory
        // rather than being appended to its name.
        if (!userHome.endsWith(File.separator)) {
            userHome = userHome + File.separator;
        }
        String path = userHome + DIR_NAME + File.separator;
        File dir = new File(path);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        String fileName = path + FILE_NAME;
        FileAppender appender = null;
        try {
            // The date pattern suffixes rolled files with a dot and the day, which gives one file
            // per day.
            appender = new DailyRollingFileAppender(layout, fileName, YYYY_MM_DD);
            appender.setAppend(true);
            appender.setEncoding(GBK);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // If the appender could not be opened, the logger keeps whatever appenders it already had.
        if (appender != null) {
            sphLog.removeAllAppenders();
            sphLog.addAppender(appender);
        }
        sphLog.setLevel(Level.INFO);
        // Keeps records from also reaching parent loggers.
        sphLog.setAdditivity(false);
    }
    

    public static void info(String detail){
        sphLog.info(detail);
    }

    public static Logger getLogger() {
        return sphLog;
    }

    public static void main(String[] args) {
        LogUtil.info("sdfsfd");
    }
}
