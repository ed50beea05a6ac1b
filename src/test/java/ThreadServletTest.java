/*
 * Drives ThreadServlet and ThreadBean against a local BbsServer serving files under a temporary
 * www folder, with the subject cache also kept in the temporary folder. All tests share one server
 * and one servlet, and settings go through JVM system properties, which persist between tests
 * unless cleared. Each servlet response is read as a jar stream whose entry "thread" holds a
 * header line "page","pages","count", followed by one quoted line per thread starting with its
 * URL-encoded title.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.JarInputStream;
import java.util.stream.Collectors;

import javax.servlet.ServletException;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.mock.web.MockServletConfig;

import com.sun.net.httpserver.HttpServer;

import ralvato.ThreadBean;
import ralvato.ThreadServlet;

public class ThreadServletTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	private static HttpServer server;
	private static String stub;
	private static ThreadServlet servlet = new ThreadServlet();
	/**
	 * Epoch seconds, fixed once so that setUp and the tests derive the same dat names.
	 */
	private static long now = System.currentTimeMillis() / 1000;

	private static void write(String name, String text, String enc) throws Exception {
		File f = new File(tmp.getRoot(), "www/" + name);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes(enc));
	}

	/** thread i: (i+1)*1000 seconds old with 10*(i+1)^2 posts, so speed rises with age */
	private static String title(int i) {
		return (i % 2 == 0 ? "テスト" : "雑談") + i + " (" + 10 * (i + 1) * (i + 1) + ")";
	}

	@BeforeClass
	public static void setUp() throws Exception {
		StringBuilder sb = new StringBuilder();
		for (int n = 0; n < 25; n++) {
			// Since 7 and 25 share no factor, i takes every value 0..24 exactly once but shuffled
			// (0, 7, 14, 21, 3, ...), so the sorted results cannot come from file order alone.
			int i = n * 7 % 25;
			// Thread i is dated (i+1)*1000 s before now, so newest-first order is i = 0, 1, 2, and
			// so on.
			sb.append(now - (i + 1) * 1000).append(".dat<>").append(title(i)).append('\n');
		}
		write("news/subject.txt", sb.toString(), "MS932");
		// Port 0 picks a free port; stub is built from the port actually bound.
		server = BbsServer.start(0, tmp.getRoot() + "/www");
		stub = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		System.setProperty("subject.cache", tmp.getRoot() + "/cache");
		servlet.init(new MockServletConfig());
	}

	@AfterClass
	public static void tearDown() {
		server.stop(0);
	}

	private static MockHttpServletResponse get(MockHttpSession session, String... params) throws Exception {
		MockHttpServletRequest req = new MockHttpServletRequest("GET", "/thread");
		req.setSession(session);
		// params are name/value pairs; an odd count throws.
		for (int i = 0; i < params.length; i += 2) {
			// Tomcat 7 decodes query strings as ISO-8859-1
			req.addParameter(params[i], new String(params[i + 1].getBytes("MS932"), "ISO-8859-1"));
		}
		MockHttpServletResponse res = new MockHttpServletResponse();
		servlet.service(req, res);
		return res;
	}

	private static List<String> lines(MockHttpServletResponse res) throws Exception {
		JarInputStream jar = new JarInputStream(new ByteArrayInputStream(res.getContentAsByteArray()));
		assertEquals("thread", jar.getNextJarEntry().getName());
		return new BufferedReader(new InputStreamReader(jar)).lines().collect(Collectors.toList());
	}

	/** titles of the page's threads */
	private static List<String> titles(List<String> lines) throws Exception {
		List<String> ret = new ArrayList<String>();
		for (String line : lines.subList(1, lines.size())) {
			ret.add(URLDecoder.decode(line.split("\"")[1], "Windows-31J"));
		}
		return ret;
	}

	@Test
	public void boardListIsPaged() throws Exception {
		MockHttpSession session = new MockHttpSession();
		List<String> page0 = lines(get(session, "url", stub + "news/", "kw", ""));
		// 25 threads at 20 per page give 2 pages, so page 0 holds the header plus 20 rows and page
		// 1 the remaining 5.
		assertEquals("\"0\",\"2\",\"25\"", page0.get(0));
		assertEquals(21, page0.size());
		String[] f = page0.get(1).split("\",\"");
		// Without s, the list keeps file order, so the first row is n = 0, which is thread 0 dated
		// now - 1000.
		assertEquals("\"" + URLEncoder.encode(title(0), "Windows-31J"), f[0]);
		assertEquals(now - 1000 + ".dat", f[1]);
		List<String> page1 = lines(get(session, "url", stub + "news/", "kw", "", "p", "1"));
		assertEquals("\"1\",\"2\",\"25\"", page1.get(0));
		// Row 21 of the file is n = 20, which is thread 20*7%25 = 15.
		assertEquals(title(20 * 7 % 25), titles(page1).get(0));
		assertEquals(6, page1.size());
	}

	@Test
	public void sortsByDateAndSpeed() throws Exception {
		List<String> date = titles(lines(get(new MockHttpSession(), "url", stub + "news/", "kw", "", "s", "D")));
		List<String> speed = titles(lines(get(new MockHttpSession(), "url", stub + "news/", "kw", "", "s", "S")));
		for (int i = 0; i < 20; i++) {
			// Speed is 10(i+1)^2 posts over (i+1)*1000 s = (i+1)/100, which rises with i, so speed
			// order starts at thread 24.
			assertEquals(title(i), date.get(i));
			assertEquals(title(24 - i), speed.get(i));
		}
	}

	@Test
	public void keywordsFilterTheSessionList() throws Exception {
		MockHttpSession session = new MockHttpSession();
		get(session, "url", stub + "news/", "kw", "");
		// The even i from 0 to 24 carry テスト titles: 13 of them.
		assertEquals("\"0\",\"1\",\"13\"", lines(get(session, "kw", "テスト")).get(0));
		// Read as a pattern after the slash, this matches 雑談11, 13, 15, 17 and 19: 5.
		assertEquals("\"0\",\"1\",\"5\"", lines(get(session, "kw", "/雑談1\\d")).get(0));
		// Terms are split at the full-width space and ! excludes: 13 テスト titles minus テスト2, 20, 22
		// and 24 leaves 9.
		assertEquals("\"0\",\"1\",\"9\"", lines(get(session, "kw", "テスト　!テスト2")).get(0));
		try {
			get(new MockHttpSession(), "kw", "");
			fail("no list in the session");
		} catch (ServletException e) {
			assertEquals("http session timeout.", e.getRootCause().getMessage());
		}
		try {
			get(new MockHttpSession(), "url", stub + "none/", "kw", "");
			fail("no board on the server");
		} catch (ServletException e) {
			// The message comes from BaseBean.getObject's "HTTP <status>" exception.
			assertTrue(e.getRootCause().getMessage().startsWith("HTTP 404 "));
		}
	}

	@Test
	public void rejectedUrlIsForbidden() throws Exception {
		// Matched as a whole-URL regex against the stub board, whatever port was bound.
		System.setProperty("reject.url", "http://127\\.0\\.0\\.1:\\d+/news/");
		try {
			assertEquals(403, get(new MockHttpSession(), "url", stub + "news/", "kw", "").getStatus());
		} finally {
			// Cleared so later tests, which share the JVM properties, are not rejected.
			System.clearProperty("reject.url");
		}
	}

	@Test
	public void cachedSubjectIsUsedWithinTheDelay() throws Exception {
		write("cache/subject.txt", "1000000000.dat<>old (1)\n", "MS932");
		System.setProperty("subject.delay", "60");
		try {
			ThreadBean tb = new ThreadBean(stub + "cache/");
			assertEquals("old (1)", tb.getThreadList("", null).get(0).getTitle());
			write("cache/subject.txt", "1000000000.dat<>new (2)\n", "MS932");
			// Within the 60 delay the cached copy is returned even though the server file changed.
			assertEquals("old (1)", tb.getThreadList("", null).get(0).getTitle());
			// The test expects cache files under subject.cache, at host:port followed by the board
			// path.
			File f = new File(tmp.getRoot(), "cache/127.0.0.1:" + server.getAddress().getPort() + "/cache/subject.txt");
			// Moving the cache file's time back 61 s puts it past the delay, so the next call
			// fetches again.
			assertTrue(f.setLastModified(f.lastModified() - 61000));
			assertEquals("new (2)", tb.getThreadList("", null).get(0).getTitle());
		} finally {
			System.clearProperty("subject.delay");
		}
	}

	@Test
	public void jbbsAndMachiBoardsThroughProxy() throws Exception {
		write("game/subject.txt", "1000000000.cgi,掲示板&lt;テスト&gt;(5)\n", "EUC-JP");
		// The key carries the host of the thread URL, and $bbs becomes the board name, game. JBBS
		// lines are "dat,title" in EUC-JP, and entities come back decoded.
		System.setProperty("subject.proxy.jbbs.shitaraba.net", stub + "$bbs/subject.txt");
		List<ThreadBean.ThreadInfo> list = new ThreadBean("http://jbbs.shitaraba.net/game/1234/").getThreadList(null, null);
		assertEquals("掲示板<テスト>(5)", list.get(0).getTitle());
		assertEquals("1000000000.cgi", list.get(0).getDatfile());
		write("tokyo/subject.txt", "1100000000.cgi,まち&quot;BBS&quot;(3)\n", "MS932");
		// machi uses the same comma format but in MS932.
		System.setProperty("subject.proxy.tokyo.machi.to", stub + "$bbs/subject.txt");
		list = new ThreadBean("http://tokyo.machi.to/tokyo/").getThreadList(null, null);
		assertEquals("まち\"BBS\"(3)", list.get(0).getTitle());
	}

	@Test
	public void w2chThreadLink() throws Exception {
		write("chakumelo/subject.txt", "1100000000.dat<>FOMA90x W2Ch &lt;b&gt;&amp;amp; (10)\n1200000000.dat<>FOMA90x (20)\n", "MS932");
		// The link points to the first thread of the chakumelo board on hobby11.2ch.net, fetched
		// through the local server, and the title stays escaped in the HTML.
		System.setProperty("subject.proxy.hobby11.2ch.net", stub + "$bbs/subject.txt");
		assertEquals("<a href=\"http://hobby11.2ch.net/test/read.cgi/chakumelo/1100000000/\">FOMA90x W2Ch &lt;b&gt;&amp;amp; (10)</a><br>",
				ThreadBean.getW2ChThreadLink());
	}
}
