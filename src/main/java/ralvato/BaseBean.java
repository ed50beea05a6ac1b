/*
 * Loads settings once from the classpath file ralvato.properties and lets JVM system properties
 * override them. Subclasses get shared helpers for board access: per-host setting lookup,
 * board-type detection from a URL, HTTP fetching with optional gzip, and byte caching in files
 * whose paths each subclass chooses through getCacheFileName. The read helper closes whatever
 * stream it is given.
 */
package ralvato;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Properties;
import java.util.zip.GZIPInputStream;

public abstract class BaseBean implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * ralvato.properties (JVMのシステムプロパティが優先)
	 */
	private static final Properties settings = new Properties();

	static {
		// A missing resource makes getResourceAsStream return null, so load or close throws and
		// the class fails to initialize rather than running with no settings.
		try {
			InputStream is = BaseBean.class.getResourceAsStream("/ralvato.properties");
			try {
				settings.load(is);
			} finally {
				is.close();
			}
		} catch (Exception e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	static String getSetting(String key) {
		// The system property wins and the file value is only the fallback; blank values count as
		// unset, so callers get null, never an empty or padded string.
		String ret = System.getProperty(key, settings.getProperty(key));
		if (ret == null || ret.trim().length() == 0) {
			return null;
		}
		return ret.trim();
	}

	/**
	 * KEY.HOST があればそれを、なければ KEY を返す
	 */
	private static String getSetting(String key, String url) {
		String ret = getSetting(key + "." + url.split("/")[2]);
		if (ret == null) {
			ret = getSetting(key);
		}
		return ret;
	}

	public static String getSubjectCache() {
		return getSetting("subject.cache");
	}

	public static String getSubjectProxy(String url) {
		return getSetting("subject.proxy", url);
	}

	public static long getSubjectDelay(String url) {
		String delay = getSetting("subject.delay", url);
		// Unset means 0; a non-numeric value throws NumberFormatException.
		return delay == null ? 0 : Long.parseLong(delay);
	}

	/**
	 * @return 3:JBBS 2:まち 1:2ch
	 */
	public static int getBBSType(String url) {
		// Plain substring tests anywhere in the URL, JBBS checked first; anything unmatched is
		// type 1.
		if (url.indexOf("jbbs.livedoor.jp") >= 0 || url.indexOf("jbbs.shitaraba.net") >= 0) {
			return 3;
		} else if (url.indexOf("machi.to") >= 0) {
			return 2;
		}
		return 1;
	}

	protected abstract String getCacheFileName(String url, String path);

	private static byte[] read(InputStream is) throws Exception {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try {
			byte[] buf = new byte[8192];
			for (int n; (n = is.read(buf)) > 0;) {
				baos.write(buf, 0, n);
			}
		} finally {
			is.close();
		}
		return baos.toByteArray();
	}

	public byte[] getObject(String url, boolean gzflg) throws Exception {
		HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
		if (gzflg) {
			con.setRequestProperty("Accept-Encoding", "gzip");
		}
		int status = con.getResponseCode();
		// Failing statuses become an exception whose message starts "HTTP <status> ", which
		// callers and tests match on.
		if (status >= 400) {
			throw new Exception("HTTP " + status + " " + url);
		}
		InputStream is = con.getInputStream();
		// Decompression follows only the response header, not gzflg.
		if ("gzip".equals(con.getContentEncoding())) {
			is = new GZIPInputStream(is);
		}
		return read(is);
	}

	protected byte[] readCache(String url, String path) throws Exception {
		File f = new File(getCacheFileName(url, path));
		if (!f.isFile()) {
			return null;
		}
		return read(new FileInputStream(f));
	}

	protected void writeCache(String url, byte[] b, String path) throws Exception {
		File f = new File(getCacheFileName(url, path));
		f.getParentFile().mkdirs();
		OutputStream os = new FileOutputStream(f);
		try {
			os.write(b);
		} finally {
			os.close();
		}
	}

	protected String convertAmp(String s) {
		// &amp; is replaced last, so an escaped entity survives one level: "&amp;lt;" becomes
		// "&lt;", not "<".
		return s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&amp;", "&");
	}
}
