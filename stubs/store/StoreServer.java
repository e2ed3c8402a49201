/*
 * Stand-in for the store web site that the app calls BuildOptions.getWebSiteHostName(): a small
 * working replacement server, not part of the app. It serves from its own catalogue folder
 * (catalogue/catalogue.xml with its audio, covers and pages) and computes every answer from it:
 * menus and search results as menulist XML, book descriptions (each file's real size and duration),
 * summary pages, covers, audio with Range, the xAuth access-token call checked against the
 * catalogue's users, and the purchase check, which answers unpaid unless a test's own call recorded
 * the purchase. It listens on 80 (http) and 443 (https, with a certificate that it makes with keytool
 * when its keystore is missing). Start: java -cp target/classes store.StoreServer [catalogue [keystore]]
 */
package store;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class StoreServer implements HttpHandler {
	public static final String HOST = "bookplayer.example";
	public static final String KEYSTORE_PASSWORD = "changeit";
	private static final String SITE = "http://" + HOST;

	private final File mFolder;
	private final Element mCatalogue;
	private final Map<String, String> mTokenUsers = Collections.synchronizedMap(new HashMap<String, String>());
	private final Set<String> mPurchases = Collections.synchronizedSet(new HashSet<String>());
	private final Map<String, Integer> mFailures = Collections.synchronizedMap(new HashMap<String, Integer>());
	private final Map<String, Integer> mCuts = Collections.synchronizedMap(new HashMap<String, Integer>());
	private final Map<String, CountDownLatch> mHolds = Collections.synchronizedMap(new HashMap<String, CountDownLatch>());
	private final List<String> mRequests = Collections.synchronizedList(new ArrayList<String>());
	private HttpServer mHttp = null;
	private HttpsServer mHttps = null;

	public StoreServer(File catalogueFolder) throws Exception {
		mFolder = catalogueFolder;
		mCatalogue = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new File(catalogueFolder, "catalogue.xml")).getDocumentElement();
	}

	public static void main(String[] args) throws Exception {
		StoreServer server = new StoreServer(new File(args.length > 0 ? args[0] : "stubs/store/catalogue"));
		server.start(new File(args.length > 1 ? args[1] : "target/store.jks"));
		System.out.println("Store serving http://" + HOST + "/ and https://" + HOST + "/ on this machine");
	}

	/** Binds 80 and 443, waiting while another run holds them. */
	public void start(File keystore) throws Exception {
		SSLContext ssl = sslContext(keystore);
		for (int waited = 0; ; waited++) {
			try {
				mHttp = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 50);
				mHttps = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
				break;
			} catch (BindException e) {
				stop();
				if (waited > 600) {
					throw e;
				}
				Thread.sleep(1000);
			}
		}
		mHttps.setHttpsConfigurator(new HttpsConfigurator(ssl));
		for (HttpServer server : new HttpServer[] {mHttp, mHttps}) {
			server.createContext("/", this);
			server.setExecutor(Executors.newCachedThreadPool());
			server.start();
		}
	}

	public void stop() {
		if (mHttp != null) {
			mHttp.stop(0);
		}
		if (mHttps != null) {
			mHttps.stop(0);
		}
		mHttp = null;
		mHttps = null;
	}

	/** For tests only: the user has bought the book. */
	public void recordPurchase(String userName, String bookCode) {
		mPurchases.add(userName + "/" + bookCode);
	}

	/** For tests only: the next requests of the path are answered 500. */
	public void failNext(String path, int times) {
		mFailures.put(path, times);
	}

	/** For tests only: the next answer for the path breaks off after so many bytes of its body. */
	public void cutNext(String path, int bytes) {
		mCuts.put(path, bytes);
	}

	/** For tests only: requests of the path (or of the path and query) wait until release is called for it (at most 10 seconds). */
	public void hold(String path) {
		mHolds.put(path, new CountDownLatch(1));
	}

	public void release(String path) {
		mHolds.remove(path).countDown();
	}

	/** Each request so far as "METHOD path?query" plus " Range: ..." when it asked for one. */
	public List<String> requests() {
		return mRequests;
	}

	/** The keystore with a certificate for the host, made by keytool when missing; it is also the client's trust store. */
	private static SSLContext sslContext(File keystore) throws Exception {
		char[] password = KEYSTORE_PASSWORD.toCharArray();
		if (!keystore.exists()) {
			keystore.getAbsoluteFile().getParentFile().mkdirs();
			Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
					"-alias", "store", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650", "-storetype", "JKS",
					"-dname", "CN=" + HOST, "-ext", "SAN=dns:" + HOST, "-keystore", keystore.getPath(),
					"-storepass", KEYSTORE_PASSWORD, "-keypass", KEYSTORE_PASSWORD).inheritIO().start();
			if (keytool.waitFor() != 0) {
				throw new IOException("keytool failed");
			}
			KeyStore store = KeyStore.getInstance("JKS");
			try (InputStream in = new FileInputStream(keystore)) {
				store.load(in, password);
			}
			store.setCertificateEntry("trusted", store.getCertificate("store"));
			try (OutputStream out = new FileOutputStream(keystore)) {
				store.store(out, password);
			}
		}
		KeyStore store = KeyStore.getInstance("JKS");
		try (InputStream in = new FileInputStream(keystore)) {
			store.load(in, password);
		}
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(store, password);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(keys.getKeyManagers(), null, null);
		return context;
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		try {
			String path = exchange.getRequestURI().getRawPath();
			String range = exchange.getRequestHeaders().getFirst("Range");
			mRequests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getRawPath()
					+ (exchange.getRequestURI().getRawQuery() == null ? "" : "?" + exchange.getRequestURI().getRawQuery())
					+ (range == null ? "" : " Range: " + range));
			CountDownLatch hold = mHolds.getOrDefault(path + "?" + exchange.getRequestURI().getRawQuery(), mHolds.get(path));
			if (hold != null) {
				hold.await(10, TimeUnit.SECONDS);
			}
			Integer failures = mFailures.get(path);
			if (failures != null && failures > 0) {
				mFailures.put(path, failures - 1);
				send(exchange, 500, "text/plain", "Server error");
				return;
			}
			answer(exchange, path, range);
		} catch (Exception e) {
			send(exchange, 500, "text/plain", String.valueOf(e));
		} finally {
			exchange.close();
		}
	}

	private void answer(HttpExchange exchange, String path, String range) throws Exception {
		Matcher m;
		String user = user(exchange);
		if (path.equals("/accounts/OAuthGetAccessToken") && exchange.getRequestMethod().equals("POST")) {
			String name = exchange.getRequestHeaders().getFirst("x_auth_username");
			String password = exchange.getRequestHeaders().getFirst("x_auth_password");
			for (Element u : children(mCatalogue, "user")) {
				if (u.getAttribute("name").equals(name) && u.getAttribute("password").equals(password)) {
					String token = UUID.randomUUID().toString();
					mTokenUsers.put(token, name);
					send(exchange, 200, "text/plain", "oauth_token=" + token + "&oauth_token_secret=" + UUID.randomUUID());
					return;
				}
			}
			send(exchange, 500, "text/plain", "Invalid user name or password");
		} else if ((m = match("/menus/([^/]+)\\.xml", path)) != null) {
			Element menu = named(children(mCatalogue, "menu"), "name", m.group(1));
			if (menu == null) {
				send(exchange, 404, "text/plain", "No such menu");
				return;
			}
			List<String> entries = new ArrayList<String>();
			for (Element item : children(menu, null)) {
				entries.add(entry(item));
			}
			String query = exchange.getRequestURI().getQuery();
			int page = query != null && query.startsWith("page=") ? Integer.parseInt(query.substring(5)) : 1;
			sendMenu(exchange, menu.getAttribute("heading"), menu.getAttribute("subheading"), entries, page,
					Integer.parseInt(menu.getAttribute("page_size")), SITE + path);
		} else if ((m = match("/series/([^/]+)\\.xml", path)) != null) {
			String series = URLDecoder.decode(m.group(1), "UTF-8");
			List<Element> books = new ArrayList<Element>();
			for (Element book : children(mCatalogue, "book")) {
				if (book.getAttribute("series").equals(series)) {
					books.add(book);
				}
			}
			books.sort((a, b) -> Integer.parseInt(a.getAttribute("sequence")) - Integer.parseInt(b.getAttribute("sequence")));
			List<String> entries = new ArrayList<String>();
			for (Element book : books) {
				entries.add(bookEntry(book, false));
			}
			sendMenu(exchange, series, "Books in order", entries, 1, 100, SITE + path);
		} else if ((m = match("/books/mobile_search/search:(.+)/by:(keyword|title|author|narrator)\\.xml", path)) != null) {
			String text = new String(Base64.getDecoder().decode(m.group(1)), StandardCharsets.UTF_8).toLowerCase();
			List<String> entries = new ArrayList<String>();
			for (Element book : children(mCatalogue, "book")) {
				String by = m.group(2);
				String found = by.equals("title") ? book.getAttribute("name")
						: by.equals("keyword") ? book.getAttribute("name") + " " + book.getAttribute("author") + " "
								+ book.getAttribute("narrator") + " " + book.getAttribute("series")
						: book.getAttribute(by);
				if (found.toLowerCase().contains(text)) {
					entries.add(bookEntry(book, true));
				}
			}
			sendMenu(exchange, "Search results", null, entries, 1, 100, SITE + path);
		} else if ((m = match("/books/check_purchase/([^/]+)", path)) != null) {
			Element book = book(m.group(1));
			boolean paid = book != null && mayHave(book, user);
			send(exchange, paid ? 200 : 402, "text/plain", paid ? "Purchased" : "Not purchased");
		} else if ((m = match("/books/([^/]+)\\.xml", path)) != null) {
			Element book = book(m.group(1));
			if (book == null || !mayHave(book, user)) {
				send(exchange, book == null ? 404 : 402, "text/plain", "Not available");
				return;
			}
			send(exchange, 200, "text/xml; charset=utf-8", description(book));
		} else if ((m = match("/books/([^/]+)/summary", path)) != null) {
			Element book = book(m.group(1));
			send(exchange, 200, "text/html; charset=utf-8", "<html><body><h1>" + xml(book.getAttribute("name"))
					+ "</h1><p>By " + xml(book.getAttribute("author")) + ", read by " + xml(book.getAttribute("narrator"))
					+ "</p><p>" + ("paid".equals(book.getAttribute("price")) ? "To buy on this web site" : "Free") + "</p></body></html>");
		} else if ((m = match("/audio/([^/]+)/([^/]+)", path)) != null) {
			Element book = book(m.group(1));
			if (book == null || !mayHave(book, user)) {
				send(exchange, 402, "text/plain", "Not available");
				return;
			}
			sendFile(exchange, new File(mFolder, "audio/" + m.group(1) + "/" + m.group(2)), "audio/x-wav", range, path);
		} else if ((m = match("/(covers|pages|samples)/([^/]+)", path)) != null) {
			String folder = m.group(1).equals("samples") ? "audio" : m.group(1);
			sendFile(exchange, new File(mFolder, folder + "/" + m.group(2)),
					m.group(1).equals("covers") ? "image/png" : m.group(1).equals("pages") ? "text/html" : "audio/x-wav", range, path);
		} else {
			send(exchange, 404, "text/plain", "Not found");
		}
	}

	/** The user whose access token signs the request, or null. */
	private String user(HttpExchange exchange) {
		String authorization = exchange.getRequestHeaders().getFirst("Authorization");
		Matcher m = authorization == null ? null : Pattern.compile("oauth_token=\"([^\"]+)\"").matcher(authorization);
		return m != null && m.find() ? mTokenUsers.get(URLDecoder.decode(m.group(1), StandardCharsets.UTF_8)) : null;
	}

	private boolean mayHave(Element book, String user) {
		return !"paid".equals(book.getAttribute("price")) || mPurchases.contains(user + "/" + book.getAttribute("code"));
	}

	private String entry(Element item) {
		switch (item.getTagName()) {
		case "message":
			return "<message><name>" + xml(item.getAttribute("name")) + "</name><action_url>" + SITE + "/pages/"
					+ item.getAttribute("page") + "</action_url></message>";
		case "submenu":
			Element menu = named(children(mCatalogue, "menu"), "name", item.getAttribute("menu"));
			return "<menu><name>" + xml(menu.getAttribute("heading")) + "</name><action_url>" + SITE + "/menus/"
					+ menu.getAttribute("name") + ".xml</action_url></menu>";
		case "series":
			return "<menu><name>" + xml(item.getAttribute("name")) + "</name><action_url>" + seriesUrl(item.getAttribute("name"))
					+ "</action_url></menu>";
		default:
			return bookEntry(book(item.getAttribute("code")), true);
		}
	}

	/** A book of a menu; within its series' own menu it shows its sequence and has no link to the series. */
	private String bookEntry(Element book, boolean linkSeries) {
		String code = book.getAttribute("code");
		StringBuilder s = new StringBuilder("<audiobook><name>" + xml(book.getAttribute("name")) + "</name>");
		s.append("<author>" + xml(book.getAttribute("author")) + "</author><narrator>" + xml(book.getAttribute("narrator")) + "</narrator>");
		s.append("<action_url>" + SITE + "/books/" + code + ".xml</action_url>");
		s.append("<image_url>" + SITE + "/covers/" + book.getAttribute("cover") + "</image_url>");
		s.append("<summary_url>" + SITE + "/books/" + code + "/summary</summary_url>");
		if (!book.getAttribute("sample").isEmpty()) {
			s.append("<sample_url>" + SITE + "/samples/" + book.getAttribute("sample") + "</sample_url>");
		}
		if ("paid".equals(book.getAttribute("price"))) {
			s.append("<check_purchase_url>" + SITE + "/books/check_purchase/" + code + "</check_purchase_url>");
		}
		if (!book.getAttribute("series").isEmpty()) {
			s.append("<series_name>" + xml(book.getAttribute("series")) + "</series_name><sequence>" + book.getAttribute("sequence") + "</sequence>");
			s.append(linkSeries ? "<series_url>" + seriesUrl(book.getAttribute("series")) + "</series_url>" : "");
		}
		return s.append("<slug>" + code + "</slug></audiobook>").toString();
	}

	private String description(Element book) throws IOException {
		String code = book.getAttribute("code");
		StringBuilder files = new StringBuilder();
		StringBuilder chapters = new StringBuilder();
		for (Element file : children(book, "file")) {
			File audio = new File(mFolder, "audio/" + code + "/" + file.getAttribute("name"));
			long duration = wavDurationMs(audio);
			files.append("<audio_file><file_url>" + SITE + "/audio/" + code + "/" + file.getAttribute("name") + "</file_url><file_size>"
					+ audio.length() + "</file_size><duration>" + duration + "</duration></audio_file>\n");
			chapters.append("<chapter><heading>" + xml(file.getAttribute("heading")) + "</heading><title>" + xml(file.getAttribute("title"))
					+ "</title><duration>" + duration + "</duration></chapter>\n");
		}
		String series = book.getAttribute("series").isEmpty() ? "" : "<series_name>" + xml(book.getAttribute("series"))
				+ "</series_name><series_sequence>" + book.getAttribute("sequence") + "</series_sequence>\n";
		return "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<audiobook>\n<book_name>" + xml(book.getAttribute("name")) + "</book_name>\n"
				+ "<author_name>" + xml(book.getAttribute("author")) + "</author_name>\n<narrator_name>" + xml(book.getAttribute("narrator"))
				+ "</narrator_name>\n<publisher>" + xml(book.getAttribute("publisher")) + "</publisher>\n<copyright>"
				+ xml(book.getAttribute("copyright")) + "</copyright>\n<book_code>" + code + "</book_code>\n<image_url>" + SITE
				+ "/covers/" + book.getAttribute("cover") + "</image_url>\n" + series + files + chapters + "</audiobook>\n";
	}

	private void sendMenu(HttpExchange exchange, String heading, String subheading, List<String> entries, int page, int pageSize,
			String url) throws IOException {
		StringBuilder s = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<menulist>\n<heading>" + xml(heading) + "</heading>\n");
		if (subheading != null && !subheading.isEmpty()) {
			s.append("<subheading>" + xml(subheading) + "</subheading>\n");
		}
		int first = (page - 1) * pageSize;
		for (int i = first; i < Math.min(entries.size(), first + pageSize); i++) {
			s.append(entries.get(i)).append('\n');
		}
		if (page > 1) {
			s.append("<previous>" + url + "?page=" + (page - 1) + "</previous>\n");
		}
		if (first + pageSize < entries.size()) {
			s.append("<next>" + url + "?page=" + (page + 1) + "</next>\n");
		}
		send(exchange, 200, "text/xml; charset=utf-8", s.append("</menulist>\n").toString());
	}

	/** A file, whole or from the Range's first byte; the body breaks off where a test's cut says. */
	private void sendFile(HttpExchange exchange, File file, String type, String range, String path) throws IOException {
		if (!file.isFile()) {
			send(exchange, 404, "text/plain", "Not found");
			return;
		}
		long size = file.length();
		long start = 0;
		Matcher m = range == null ? null : match("bytes=(\\d+)-", range);
		exchange.getResponseHeaders().set("Content-Type", type);
		if (m != null) {
			start = Long.parseLong(m.group(1));
			if (start >= size) {
				exchange.getResponseHeaders().set("Content-Range", "bytes */" + size);
				exchange.sendResponseHeaders(416, -1);
				return;
			}
			exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + (size - 1) + "/" + size);
			exchange.sendResponseHeaders(206, size - start);
		} else {
			exchange.sendResponseHeaders(200, size);
		}
		Integer cut = mCuts.remove(path);
		byte[] body = new byte[(int) (size - start)];
		try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
			in.seek(start);
			in.readFully(body);
		}
		OutputStream out = exchange.getResponseBody();
		out.write(body, 0, cut == null ? body.length : Math.min(cut, body.length));
		out.flush();
	}

	private static void send(HttpExchange exchange, int code, String type, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(code, bytes.length);
		exchange.getResponseBody().write(bytes);
	}

	/** A PCM WAV file's length in milliseconds, from its header. */
	static long wavDurationMs(File file) throws IOException {
		byte[] h = Files.readAllBytes(file.toPath());
		int byteRate = (h[28] & 0xff) | (h[29] & 0xff) << 8 | (h[30] & 0xff) << 16 | (h[31] & 0xff) << 24;
		int dataSize = (h[40] & 0xff) | (h[41] & 0xff) << 8 | (h[42] & 0xff) << 16 | (h[43] & 0xff) << 24;
		return dataSize * 1000L / byteRate;
	}

	private Element book(String code) {
		return named(children(mCatalogue, "book"), "code", code);
	}

	private static String seriesUrl(String series) {
		return SITE + "/series/" + series.replace(" ", "%20") + ".xml";
	}

	private static Matcher match(String regex, String text) {
		Matcher m = Pattern.compile(regex).matcher(text);
		return m.matches() ? m : null;
	}

	private static List<Element> children(Element parent, String tag) {
		List<Element> list = new ArrayList<Element>();
		NodeList nodes = parent.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			if (nodes.item(i) instanceof Element && (tag == null || ((Element) nodes.item(i)).getTagName().equals(tag))) {
				list.add((Element) nodes.item(i));
			}
		}
		return list;
	}

	private static Element named(List<Element> elements, String attribute, String value) {
		for (Element e : elements) {
			if (e.getAttribute(attribute).equals(value)) {
				return e;
			}
		}
		return null;
	}

	private static String xml(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
