/*
 * Servlet filter that limits requests per URI. init loads a properties file of URI keys and
 * integer limits, registers a CtSph for each one in SphDRuntime, and starts the shared SphMonitor
 * through SphUtil. doFilter looks up the limiter for the request URI and passes unregistered URIs
 * through. When entry() succeeds it runs the chain; otherwise it writes a block response without
 * calling the chain. destroy stops the monitor.
 */
package com.cyroza.architect.smonitor.servlet;

import com.taobao.common.flow.util.SphUtil;
import com.taobao.common.smonitor.SphDRuntime;
import com.taobao.common.stable.CtSph;
import com.taobao.common.stable.LogUtil;
import com.taobao.common.stable.Sph;
import com.taobao.common.stable.SphCons;
import com.taobao.common.stable.SphMonitor;
import com.taobao.common.stable.ValveType;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Map;
import java.util.Properties;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.springframework.core.io.support.PropertiesLoaderUtils;
import org.springframework.util.ClassUtils;

public class SphFilter implements Filter {

    /**
     * One instance for the whole process, shared by every filter object; init hands it to SphUtil
     * and destroy stops it.
     */
    private static final SphMonitor monitor = SphMonitor.getInstance();

    public void destroy() {
        if (monitor != null) {
            monitor.stop();
        }
    }

    public void doFilter(ServletRequest request, ServletResponse response,
            FilterChain chain) throws IOException, ServletException {
        HttpServletRequest srequest = (HttpServletRequest) request;
        // '?', ':' and '/' become '_', e.g. "/a/b" becomes "_a_b", as putSph does to the keys.
        Sph sph = SphDRuntime.getInterfaseSph(replaceKeyWord(srequest.getRequestURI()));
        if (sph == null) {
            chain.doFilter(request, response);
            return;
        }

        try {
            boolean entry = sph.entry();
            if (entry) {
                chain.doFilter(request, response);
                return;
            }
            // Only blocked requests reach this point; the chain is skipped and the fixed body from
            // SphCons is written instead.
            String uri = srequest.getRequestURI();
            blockRequest(response, uri);
        } finally {
            // Release runs for allowed and blocked requests alike, and also when the chain throws.
            sph.release();
        }
    }

    private void blockRequest(ServletResponse response, String URI) throws IOException {
        // The content type is set before getWriter so that the writer uses the GBK encoding.
        response.setContentType("text/html;charset=GBK");
        PrintWriter writer = response.getWriter();
        writer.print(SphCons.RESPONSE_SERVLET_CODE);
        LogUtil.info(SphCons.MAIN_REQUEST_SPH + "-blocked " + URI);
    }

    public void init(FilterConfig fConfig) throws ServletException {
        // A non-empty init parameter names a classpath resource loaded with the default class
        // loader; otherwise the fixed default path from SphCons is used.
        String defaultPath = fConfig.getInitParameter(SphCons.DEFAULT_PROPERTIES_PARAM);
        Properties properties = null;

        try {
            if (StringUtils.isNotEmpty(defaultPath)) {
                properties = PropertiesLoaderUtils.loadAllProperties(defaultPath,
                        ClassUtils.getDefaultClassLoader());
            } else {
                properties = PropertiesLoaderUtils.loadAllProperties(SphCons.DEFAULT_PROPERTIES_PATH);
            }
        } catch (IOException e) {
            // A failed load leaves properties null, so no limiters are registered, but the monitor
            // is still started below.
            LogUtil.info("流控文件没有找到！" + e.getMessage());
        }

        if (properties != null) {
            for (Map.Entry<Object, Object> entry : properties.entrySet()) {
                String name = entry.getKey().toString().trim();
                // Each value must be an integer, and a non-numeric value throws
                // NumberFormatException and stops init. For example, the entry "/a/b=50" registers
                // a limit of 50 under "_a_b".
                int value = Integer.parseInt(entry.getValue().toString().trim());
                // default
                CtSph ctSph = new CtSph(replaceKeyWord(name), value,
                        SphCons.TIME_DROP_VALVE, SphCons.SEMAPHORE_LEVEL_4,
                        ValveType.COUNT_AND_AVGELAPSED_VALVE_TYPE);
                // putSph replaces '?', ':' and '/' in the key too, so it matches the replaced URI.
                SphDRuntime.putSph(name, ctSph);
            }
        }
        // This runs whether or not any limiters were registered.
        SphUtil.execute(monitor);
    }

    /**
     * Used on both request URIs and property keys so that they match in one form; for example,
     * "/shop:8080?x" becomes "_shop_8080_x".
     */
    private static String replaceKeyWord(String key) {
        key = key.replace('?', '_');
        key = key.replace(':', '_');
        key = key.replace('/', '_');
        return key;
    }
}
