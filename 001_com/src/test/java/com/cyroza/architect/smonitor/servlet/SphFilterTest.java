/*
 * Drives the servlet SphFilter with Spring's mock request, response and chain, configured by a URL
 * valve properties file named in an init parameter. A request for a URL whose valve is full must
 * get the refusal body and never reach the chain. Another URL must pass the very same request
 * object on.
 */
package com.cyroza.architect.smonitor.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.taobao.common.stable.SphCons;

import org.junit.Test;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockFilterConfig;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

public class SphFilterTest {

    @Test
    public void refusesAUrlWhoseValveIsFullAndPassesAnother() throws Exception {
        MockFilterConfig config = new MockFilterConfig();
        // The URL valves are read from test-urls.properties, named through the
        // DEFAULT_PROPERTIES_PARAM init parameter; busy.htm is expected to have no room there.
        config.addInitParameter(SphCons.DEFAULT_PROPERTIES_PARAM, "test-urls.properties");
        SphFilter filter = new SphFilter();
        filter.init(config);
        try {
            MockHttpServletRequest busy = new MockHttpServletRequest("GET", "/shop/busy.htm");
            MockHttpServletResponse busyResponse = new MockHttpServletResponse();
            MockFilterChain busyChain = new MockFilterChain();
            filter.doFilter(busy, busyResponse, busyChain);
            // The refused request is answered with RESPONSE_SERVLET_CODE as its body.
            assertEquals(SphCons.RESPONSE_SERVLET_CODE, busyResponse.getContentAsString());
            // A null request in the chain means doFilter never invoked it.
            assertNull(busyChain.getRequest());

            MockHttpServletRequest free = new MockHttpServletRequest("GET", "/shop/free.htm");
            MockFilterChain freeChain = new MockFilterChain();
            filter.doFilter(free, new MockHttpServletResponse(), freeChain);
            assertSame(free, freeChain.getRequest());
        } finally {
            // destroy runs in finally so whatever init started is ended even when an assertion
            // fails.
            filter.destroy();
        }
    }
}
