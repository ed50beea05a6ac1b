/*
 * Serves a board's thread list to a client as one page of a JAR archive. doAction loads the list
 * through ThreadBean when a url parameter is given and stores it in the HTTP session; without one
 * it reuses the session copy. The kw parameter is split by getMatchKeywords into include words and
 * '!' exclusion words. findThread keeps threads matching any include word, exclusionThread drops
 * those whose title matches any exclusion pattern, and getThreadListZip packs the requested page.
 */
package ralvato;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import ralvato.ThreadBean.ThreadInfo;

public class ThreadServlet extends BaseServlet {


	private static final long serialVersionUID = 1L;

	private static Log log = LogFactory.getLog(ThreadServlet.class);

	/**
	 * 1ページあたりの表示スレ数
	 */
	private static final int THREADS_PER_PAGE = 20;

	/**
	 * Writes one entry named "thread": a quoted header line of page, page count and total threads,
	 * then one quoted line per thread. Each thread line holds the URL-encoded title, URL-encoded
	 * dat name, speed and date. Pages are zero-based, so with 45 threads the count is 3, and page
	 * 1 covers indices 20 to 39; a page past the end yields only the header.
	 */
	protected byte[] getThreadListZip(List<ThreadInfo> list,int page) throws Exception {
		// page数
		int pages = 0;
		if (list.size() % THREADS_PER_PAGE == 0) {
			pages = list.size() / THREADS_PER_PAGE;
		} else {
			pages = list.size() / THREADS_PER_PAGE + 1;
		}
		// zip
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try {
			JarOutputStream jar = new JarOutputStream(baos);
			try {
				jar.putNextEntry(new JarEntry("thread"));
				try {
					String pinf = "\""+page+"\",\""+pages+"\",\""+list.size()+"\"\n";
					jar.write(pinf.getBytes());
					
					int start  = page * THREADS_PER_PAGE;
					int finish = (page+1) * THREADS_PER_PAGE;
					log.debug("start=" + start + ",finish=" + finish);
					for(int i=start;i<list.size();i++) {
						if (i >= finish) {
							break;
						}
						ThreadInfo b = list.get(i);
						String line = "\"" + URLEncoder.encode(b.getTitle(),"Windows-31J") + "\",\""
										   + URLEncoder.encode(b.getDatfile(),"Windows-31J") + "\",\""
										   + b.getThreadSpeed() + "\",\""
										   + b.getDate() + "\"\n";
				        jar.write(line.getBytes());
					}
				} finally {
					jar.closeEntry();
				}
			} finally {
				 jar.close();
			}
		} finally {
			baos.close();
		}
		// The bytes are read only after the JAR stream is closed, so the archive's trailing
		// directory is included.
		return baos.toByteArray();
	}

	/**
	 * A word of at least two characters beginning with '/' is a regular expression found anywhere
	 * in the text. Words beginning with '!' are ignored here. Any other word, including a lone
	 * "/", is a case-insensitive substring test. The first hit returns true.
	 */
	private boolean checkThread(String thread, String[] skw) {
		boolean ret = false;
		for (int i=0; i<skw.length; i++) {
			if (skw[i].charAt(0) == '/' && skw[i].length() >= 2) {
				Pattern p = Pattern.compile(skw[i].substring(1));
				Matcher m = p.matcher(thread);
				if (m.find(0)) {
					ret = true;
					break;
				}
			} else if (skw[i].charAt(0) == '!') {
				// exclusion words are handled by checkExclusion
				;
			} else {
				if (thread.toUpperCase().indexOf(skw[i].toUpperCase()) >= 0) {
					ret = true;
					break;
				}
			}
		}
		return ret;
	}

	/**
	 * A null keyword array means no filter, and the same list instance is returned; matching runs
	 * on the title followed by the dat name.
	 */
	private List<ThreadInfo> findThread(List<ThreadInfo> list,String[] kw) {
		if (kw != null) {
			List<ThreadInfo> ret = new ArrayList<ThreadInfo>();
			for (int i=0; i<list.size(); i++) {
				ThreadInfo b = list.get(i);
				String s = b.getTitle() + b.getDatfile();
				if (checkThread(s,kw)) {
					ret.add(b);
				}
			}
			return ret;
		} else {
			return list;
		}
	}

	/**
	 * Only words of at least two characters starting with '!' count, and their remainder is a
	 * regular expression searched in the title.
	 */
	private boolean checkExclusion(String thread, String[] skw) {
		boolean ret = false;
		for (int i=0; i<skw.length; i++) {
			if (skw[i].charAt(0) == '!' && skw[i].length() >= 2) {
				Pattern p = Pattern.compile(skw[i].substring(1));
				Matcher m = p.matcher(thread);
				if (m.find(0)) {
					ret = true;
					break;
				}
			} 
		}
		return ret;
	}

	private List<ThreadInfo> exclusionThread(List<ThreadInfo> list,String[] kw) {
		if (kw != null) {
			List<ThreadInfo> ret = new ArrayList<ThreadInfo>();
			for (int i=0; i<list.size(); i++) {
				ThreadInfo b = list.get(i);
				String s = b.getTitle();
				if (!checkExclusion(s,kw)) {
					ret.add(b);
				}
			}
			return ret;
		} else {
			return list;
		}
	}

	/**
	 * Splits on ASCII spaces and ideographic spaces (U+3000), dropping empty pieces. ex=false
	 * keeps words not starting with '!', ex=true keeps only '!' words. With no words it returns
	 * null, which the filters treat as no filter. For example, "foo !bar /b.z" gives ["foo",
	 * "/b.z"] and ["!bar"].
	 */
	private String[] getMatchKeywords(String kw,boolean ex) {
		String[] skw = kw.trim().split("[ \u3000]");
		StringBuffer sb = new StringBuffer();
		for (int i=0;i< skw.length; i++) {
			if (skw[i].length() < 1) continue;
			if (!ex) {
				// !で始まる単語を排除
				if (skw[i].charAt(0) != '!') {
					if (sb.length() != 0) {
						sb.append(' ');
					}
					sb.append(skw[i]);
				}
			} else {
				// !で始まる単語だけを取得
				if (skw[i].charAt(0) == '!') {
					if (sb.length() != 0) {
						sb.append(' ');
					}
					sb.append(skw[i]);
				}
			}
		}
		if (sb.length() != 0) {
			return sb.toString().split(" ");
		} else {
			return null;
		}
	}

	/* (non-Javadoc)
	 * @see ralvato.BaseServlet#doAction(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
	 */
	@Override
	protected void doAction(HttpServletRequest req, HttpServletResponse res)
			throws Exception {
		log.debug("doAction start.");
		// The web application's root directory is passed to ThreadBean as the base for cache
		// files.
		String path = this.getServletContext().getRealPath("/");
		String url = req.getParameter("url");

		// URLのチェック
		if (!this.checkRejectURL(res, url)) {
			return;
		}

		res.setContentType("application/octet-stream");
		OutputStream os = res.getOutputStream();
		try {
			HttpSession session = req.getSession(true);
			// The session id is sent as a response header.
			res.setHeader("jsessionid", session.getId());
			
			List<ThreadInfo> list = null;
			//
			// スレ一覧を取得
			//
			if (url != null) {
				ThreadBean tb = new ThreadBean(url);
				String sortmode = req.getParameter("s");
				list = tb.getThreadList(path,sortmode);
				//
				// セッションに保持
				//
				session.setAttribute("threadlist", list);
			} else {
				// A request without url depends on an earlier request having stored the list;
				// otherwise the session has no list and an exception is thrown.
				list = (List)session.getAttribute("threadlist");
				if (list == null) {
					throw new Exception("http session timeout.");
				}
			}
			//
			// キーワード検索
			//
			String kw = req.getParameter("kw");
			// The container decodes the parameter as ISO-8859-1; taking those bytes back and
			// decoding them as MS932 recovers Shift_JIS keywords.
			kw = kw == null ? "" : new String(kw.getBytes("iso-8859-1"),"ms932");
			List<ThreadInfo> exlist = findThread(list, getMatchKeywords(kw,false));
			exlist = exclusionThread(exlist, getMatchKeywords(kw,true));
			String p = req.getParameter("p");
			int page = 0;
			if (p != null) {
				// A non-numeric page parameter throws NumberFormatException; page defaults to 0.
				page = Integer.parseInt(p);
			}
			
			byte[] jarimg = getThreadListZip(exlist,page);
			
			os.write(jarimg);
		} finally {
			os.close();
		}
		log.debug("doAction finish.");
	}

}
