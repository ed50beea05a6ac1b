/*
 * Base for servlets that do their work in doAction: GET and POST both run it, and any failure is
 * logged and rethrown as a ServletException carrying the cause. checkRejectURL blocks URLs that
 * match the reject.url setting.
 */
package ralvato;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class BaseServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	private static Log log = LogFactory.getLog(BaseServlet.class);

	protected abstract void doAction(HttpServletRequest req, HttpServletResponse res) throws Exception;

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException {
		try {
			doAction(req, res);
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			throw new ServletException(e);
		}
	}

	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException {
		doGet(req, res);
	}

	/**
	 * reject.url に合うURLは403で拒否する
	 */
	protected boolean checkRejectURL(HttpServletResponse res, String url) throws IOException {
		String reject = BaseBean.getSetting("reject.url");
		// String.matches must match the whole URL, and the setting is read on every call, so a
		// system property set at run time applies at once. A null URL is never rejected.
		if (url != null && reject != null && url.matches(reject)) {
			res.sendError(HttpServletResponse.SC_FORBIDDEN);
			// false tells the caller the 403 is already sent and it must stop.
			return false;
		}
		return true;
	}
}
