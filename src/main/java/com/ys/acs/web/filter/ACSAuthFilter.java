package com.ys.acs.web.filter;

import com.ys.util.HttpAuthentication;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This file implements acs authentication. 
 * To use this filter for a particular URL pattern, add the lines 
 * below to the web.xml
 * 
  <filter>
    <filter-name>ACSAuthFilter</filter-name>
    <filter-class>com.ys.acs.web.filter.ACSAuthFilter</filter-class>
    <init-param>
      <param-name>acs_auth_type</param-name>
      <param-value>BASIC</param-value>
    </init-param>
    <init-param>
      <param-name>acs_auth_name</param-name>
      <param-value>USER_PLACEHOLDER</param-value>
    </init-param>
    <init-param>
      <param-name>acs_auth_passwd</param-name>
      <param-value>PASSWORD_PLACEHOLDER</param-value>
    </init-param>
  </filter>
  <filter-mapping>
    <filter-name>ACSAuthFilter</filter-name>
    <url-pattern>/service/device/*</url-pattern>
  </filter-mapping>
 *
 */
public class ACSAuthFilter implements Filter {
    private final static Logger log = LoggerFactory.getLogger(ACSAuthFilter.class);
    
	/**
	 * Static, so every instance of this filter shares one set of credentials, and the last init
	 * call wins.
	 */
	static String authType;
	static String authName;
	static String authPasswd;
	
	public void doFilter(final ServletRequest request, final ServletResponse response, final FilterChain chain) throws IOException, ServletException {
		HttpServletRequest req = (HttpServletRequest) request;
		HttpServletResponse resp = (HttpServletResponse) response;

		// the request is passed on only when authentication succeeds
		boolean isAuth = HttpAuthentication.authenticate(authName, authPasswd, authType, req, resp);
		
		if(isAuth) {
			chain.doFilter(req, resp);
		}
	}

  public void init(FilterConfig filterConfig) throws ServletException {
		authType = filterConfig.getInitParameter("acs_auth_type");
		// Only the exact, case-sensitive value "DIGEST" selects digest auth. A missing or any
		// other value falls back to BASIC.
		if (authType == null || !authType.equals("DIGEST")) {
			authType = "BASIC";
		}
		
		authName = filterConfig.getInitParameter("acs_auth_name");
		authPasswd = filterConfig.getInitParameter("acs_auth_passwd");
    // Throwing from init keeps the container from putting the filter in service, so no mapped URL
    // is reachable without both credentials configured.
    if(authName == null || authPasswd == null) {
    	log.warn("acs auth name or passwd is required.");
			throw new ServletException("acs_auth_name or acs_auth_password param is required.");
    }
  }

  public void destroy() {

  }
}
