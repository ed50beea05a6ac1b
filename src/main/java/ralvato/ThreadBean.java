/*
 * Builds a board's thread list from its subject.txt index, caching the raw bytes on disk and
 * refetching only once the cached file is older than a configured delay. getThreadList calls
 * getThreadList0 for the bytes, which come from readCache or from getObject, where the URL may
 * first be rewritten through a proxy template. Each line is split into a dat file name and a title
 * and wrapped in a ThreadInfo. ThreadInfo derives a creation time from the dat name's numeric
 * prefix and a posting speed from the count in the title's trailing parentheses. The list is then
 * optionally sorted by either value, newest or fastest first.
 */
package ralvato;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ThreadBean extends BaseBean {

	private static final long serialVersionUID = 1L;

	private static class DateComparator implements Comparator<ThreadInfo>,Serializable {

		private static final long serialVersionUID = 6323385479489576451L;

		
		/**
		 * Orders newest first: a larger getTime value sorts earlier, and equal times compare as 0.
		 */
		public int compare(ThreadInfo o1, ThreadInfo o2) {
			long s1 = o1.getTime();
			long s2 = o2.getTime();
			if (s1 > s2) {
				return -1;
			} else if (s1 < s2) {
				return 1;
			} else {
				return 0;
			}
		}
		
	}

	private static class SpeedComparator implements Comparator<ThreadInfo>,Serializable {

		private static final long serialVersionUID = 1102787303274610046L;

		/**
		 * Orders fastest first; a thread whose speed string is empty, because its title or dat
		 * name lacked the needed parts, counts as speed 0.
		 */
		public int compare(ThreadInfo o1, ThreadInfo o2) {
			String sp1 = o1.getThreadSpeed();
			String sp2 = o2.getThreadSpeed();
			double s1 = sp1.isEmpty() ? 0 : Double.parseDouble(sp1);
			double s2 = sp2.isEmpty() ? 0 : Double.parseDouble(sp2);
			if (s1 > s2) {
				return -1;
			} else if (s1 < s2) {
				return 1;
			} else {
				return 0;
			}
		}
		
	}
	
	private static Log log = LogFactory.getLog(ThreadBean.class);


	/**
	 * The subject.txt name is appended to this directly, so it must already end with a slash.
	 */
	private String boardURL = null;
	
	
	/**
	 * @param url board URL
	 */
	public ThreadBean(String url) {
		boardURL = url;
	}

	public static class ThreadInfo implements Serializable {

		private static final long serialVersionUID = 1L;
		
		private String datfile = null;
		private String title   = null;
		
		public ThreadInfo(String datfile,String title) {
			this.datfile = datfile;
			this.title   = title;
		}
		
		/**
		 * @return the datfile
		 */
		public String getDatfile() {
			return datfile;
		}
		/**
		 * @param datfile the datfile to set
		 */
		public void setDatfile(String datfile) {
			this.datfile = datfile;
		}
		/**
		 * @return the title
		 */
		public String getTitle() {
			return title;
		}
		/**
		 * @param title the title to set
		 */
		public void setTitle(String title) {
			this.title = title;
		}
		
		/**
		 * Reads the digits before the first '.' of the dat name as seconds and returns
		 * milliseconds, e.g. "1234567890.dat" gives 1234567890000; with no dot it returns 0, and a
		 * non-numeric prefix throws NumberFormatException.
		 */
		public long getTime() {
			long time = 0;
			int idx = datfile.indexOf('.');
			if (idx >= 0) {
				time = Long.parseLong(datfile.substring(0,idx));
			}
			return time * 1000;
		}
		
		public String getDate() {
			Date d = new Date(getTime());
			// A new formatter is built per call, using the default time zone.
			SimpleDateFormat fmt = new SimpleDateFormat("yy/MM/dd HH:mm");
			return fmt.format(d);
		}
		
		/**
		 * Returns posts per hour since creation with four decimals. For example, a title ending
		 * "(120)" on a thread created 7200 s ago gives 120 / 7200 * 3600 = "60.0000". It returns
		 * "" when either parenthesis or the dat name's dot is missing.
		 */
		public String getThreadSpeed() {
			String ret = "";
			int idx0 = title.lastIndexOf('(');
			if (idx0 >= 0) {
				int idx1 = title.lastIndexOf(')');
				if (idx1 >= 0) {
					// Takes the text between the last '(' and the last ')'; a non-numeric count
					// throws NumberFormatException.
					int rescount = Integer.parseInt(title.substring(idx0+1,idx1));
					int idx = datfile.indexOf('.');
					if (idx >= 0) {
						long time = Long.parseLong(datfile.substring(0,idx));
						long now  = new Date().getTime() / 1000;
						double speed = (double)rescount / (now - time) * 60 * 60;
						// Locale.US fixes '.' as the decimal separator so SpeedComparator's
						// Double.parseDouble can read the value back.
						DecimalFormat dfmt = new DecimalFormat("###########0.0000", new DecimalFormatSymbols(Locale.US));
						ret = dfmt.format(speed);
					}
				}
			}
			return ret;
		}
	}

	@Override
	protected String getCacheFileName(String url, String path) {
        String cachepath = path + "thread/";
        String p = BaseBean.getSubjectCache();
        if (p != null && p.length() > 0) {
        	cachepath = p + "/";
        }
        String[] sp = url.split("/");
        int lidx = sp.length - 1;
        String ret = cachepath + sp[2] + "/" + sp[lidx-1] + "/" + sp[lidx];
        log.debug("subject.txt cache=" + ret);
        return ret;
	}

	/* (non-Javadoc)
	 * @see ralvato.BaseBean#getObject(java.lang.String, boolean)
	 */
	@Override
	public byte[] getObject(String targetUrl, boolean gzflg) throws Exception {
		String url     = targetUrl;
		
        String proxy = BaseBean.getSubjectProxy(url);
        log.info("datproxy=" + proxy);
		if (proxy != null) {	
			String[] split = url.split("/");
			// Fills the proxy template: $server becomes the URL's host segment and $bbs the first
			// path segment.
			String proxyurl = proxy.replaceAll("\\$server",split[2]);
			proxyurl = proxyurl.replaceAll("\\$bbs",split[3]);
			log.info("threadproxyurl=" + proxyurl);
			url = proxyurl;
		}
		
		return super.getObject(url, gzflg);
	}

	/**
	 * スレ一覧を取得
	 */
	private byte[] getThreadList0(String url,String path) throws Exception {
		// The configured delay is in seconds, so 60 becomes 60000 ms for comparison with file
		// timestamps.
		long delay = BaseBean.getSubjectDelay(url) * 1000;
		byte[] ret = null;
		// A null path skips the cache read entirely, so the index is always fetched.
		if (path != null) {
			ret = readCache(url,path);
		}
		if (ret == null) {
			// サーバから取得
			ret = getObject(url, true);
			// Cache
			if (ret != null) {
				// キャッシュする。
				if (delay > 0) {
					// Nothing is cached when the delay is zero or negative.
					writeCache(url,ret,path);
				}
			}
		} else {
			String filename = getCacheFileName(url,path);
			File f = new File(filename);
			log.debug(url + " delay is " + delay + "ms.");
			long modified = f.lastModified();
			long now = new Date().getTime();
			// 取得実行
			if (now - modified > delay) {
				ret = getObject(url, true);
				// キャッシュする。
				if (delay > 0) {
					writeCache(url,ret,path);
				}
			} else {
				log.info(url + " cache is still new.");
			}
		}
		return ret;
	}

	/**
	 * スレ一覧を取得
	 * 
	 */
	public List<ThreadInfo> getThreadList(String path,String sortmode) throws Exception {
		List<ThreadInfo> ret = new ArrayList<ThreadInfo>();
		String url = boardURL + "subject.txt";
		log.info("getThreadList url=" + url);
		byte[] b = getThreadList0(url,path);
		
		ByteArrayInputStream bais = new ByteArrayInputStream(b);
		try {
			// Type 1 boards separate fields with "<>", others with ","; type 3 boards and the
			// matched host are read as EUC-JP, all others as MS932.
			int bbstype = BaseBean.getBBSType(boardURL);
			String sep     = ",";
			if (bbstype == 1) {
				sep = "<>";
			}
			String enc = "ms932";
			if (bbstype == 3 || boardURL.indexOf("be.2ch.net") >= 0) {
				enc = "euc_jp";
			}
			BufferedReader r = new BufferedReader(new InputStreamReader(bais,enc));
			try {
				for(;;) {
					String line = r.readLine();
					if (line == null) break;
					int idx = line.indexOf(sep);
					// idx > 0 skips lines with no separator as well as lines with an empty dat
					// name.
					if (idx > 0) {
						String datfile = line.substring(0,idx);
						String title = convertAmp(line.substring(idx+sep.length()));
						ThreadInfo thinfo = new ThreadInfo(datfile, title);
						ret.add(thinfo);
					}
				}
			} finally {
				r.close();
			}
		} finally {
			bais.close();
		}
		// Any other sort mode, including null, keeps the order of the index file.
		if ("S".equals(sortmode)) {
			Collections.sort(ret, new SpeedComparator());
		} else if ("D".equals(sortmode)) {
			Collections.sort(ret, new DateComparator());
		}
		
		return ret;
	}

	/**
	 * Returns HTML links to every thread on one fixed board whose title contains both fixed
	 * substrings; any failure is logged and the links built so far are returned.
	 */
	public static String getW2ChThreadLink() {
		String ret = "";
		try {
			ThreadBean bean = new ThreadBean("http://hobby11.2ch.net/chakumelo/");
			List<ThreadInfo> list = bean.getThreadList(null, null);
			for(int i=0;i<list.size();i++) {
				ThreadInfo threadinfo = list.get(i);
				String name = threadinfo.getTitle();
				if (name.indexOf("FOMA90x") >= 0 && name.indexOf("W2Ch") >= 0) {
					String datfile = threadinfo.getDatfile();
					int idx = datfile.indexOf('.');
					if (idx >= 0) {
						datfile = datfile.substring(0, idx);
					}
					// The link uses the dat name without its extension; '&' is escaped first so
					// the later entity ampersands are not escaped again.
					ret += "<a href=\""+"http://hobby11.2ch.net/test/read.cgi/chakumelo/" + datfile+"/\">" + name.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;") + "</a><br>";
				}
			}
		} catch (Exception e) {
			log.error(e.getMessage(),e);
		}
		log.debug("getW2ChThreadLink()="+ret);
		return ret;
	}

}
