/*
 * Stand-in for the platform's sign-in, which is not part of this module.
 * It trusts the request parameter "yhid" as the signed-in user and sets it as the
 * request attribute "yhid", which the controllers and RequestUtil read.
 */
package stubs;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

public class SignInFilter implements Filter {

	public void init(FilterConfig config) {
	}

	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
			throws IOException, ServletException {
		String yhid = request.getParameter("yhid");
		if (yhid != null && !yhid.isEmpty()) {
			request.setAttribute("yhid", yhid);
		}
		chain.doFilter(request, response);
	}

	public void destroy() {
	}
}
