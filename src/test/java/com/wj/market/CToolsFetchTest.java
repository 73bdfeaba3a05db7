/*
 * Checks that each of CTools' five XML fetchers returns a result for a reachable list URL. Each
 * must return null for a 503 answer carrying a well-formed body, for a URL that serves plain text,
 * and for any URL once the market server is stopped.
 */
package com.wj.market;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.sun.net.httpserver.HttpServer;
import com.wj.factory.CTools;
import com.wj.stub.MarketServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;
import java.net.URL;
import java.util.function.Function;

/** The failure paths the list screens rest on: CTools' XML fetchers answer null, which the screens show as their error panel. */
@RunWith(RobolectricTestRunner.class)
public class CToolsFetchTest {
	@Test
	public void unreachableServerNon200AndBadXmlGiveNull() throws Exception {
		TestEnv.setUp();
		final CTools t = CTools.getInstance();
		// The fetchers are wrapped as Functions so one loop applies the same checks to each; the
		// unchecked cast is needed for the generic array, and only null-ness of the result is
		// tested.
		@SuppressWarnings("unchecked")
		Function<String, Object>[] fetchers = new Function[] {
				u -> t.GetXMLfromUrl((String) u), u -> t.GetXMLfromUrlForKind((String) u),
				u -> t.GetKindXMLfromUrl((String) u), u -> t.GetRecommendXMLfromUrl((String) u),
				u -> t.GetXMLfromUrlforComment((String) u) };
		String list = "http://localhost/api/subject.xml?v=1&s=101";
		// the same well-formed answer, but with status 503
		final byte[] answer = new URL(list).openStream().readAllBytes();
		// Port 0 lets the system choose a free port, which is read back with
		// getAddress().getPort().
		HttpServer busy = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		busy.createContext("/", x -> {
			x.sendResponseHeaders(503, answer.length);
			x.getResponseBody().write(answer);
			x.close();
		});
		busy.start();
		try {
			for (Function<String, Object> f : fetchers) {
				assertNotNull(f.apply(list));
				assertNull(f.apply("http://localhost:" + busy.getAddress().getPort() + "/api/subject.xml?v=1&s=101"));
				assertNull(f.apply("http://localhost/api/hotwords.txt")); // not XML
			}
		} finally {
			busy.stop(0);
		}
		// With the market server down, the same list URL becomes unreachable; the restart in
		// finally keeps the server up for later tests even when an assertion fails.
		MarketServer.stop();
		try {
			for (Function<String, Object> f : fetchers) {
				assertNull(f.apply(list));
			}
		} finally {
			MarketServer.start();
		}
	}
}
