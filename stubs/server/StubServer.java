/*
 * Stand-in for the app's web server and for the Facebook endpoints the Facebook stand-in calls.
 * Serves the sample data under stubs/data in the app's reply XML, checks the request
 * signature (key:hmac) of every request except /fb/..., and keeps what the app posts (people,
 * images, survey answers, Facebook objects and actions) in memory; the data dir is only read.
 * Run: java stubs/server/StubServer.java stubs/data 8080
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The Facebook paths accept any non-blank bearer token, answer /fb/me with one fixed profile, and
 * keep a posted body after checking only its first character, while the Graph API checks the
 * token, answers for that token's user and checks the posted fields.
 */
public class StubServer {

	private static final int PAGE_SIZE = 10;
	private static final String XML_HEAD = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
	private static final String NO_ITEMS = XML_HEAD + "<items/>";

	// One reply item: its type attribute and its child elements (name, text) in order
	record Item(String type, List<String[]> fields) {
		String get(String name) {
			for (String[] f : fields)
				if (f[0].equals(name))
					return f[1];
			return null;
		}
		long updateAt() {
			return Long.parseLong(get("update_at"));
		}
	}

	// answers holds {answerId, text} pairs
	record Question(String id, String text, List<String[]> answers) {}

	private final String key, secret, facebookMe;
	private final Item content;
	private final List<Item> feed = new ArrayList<>(); // newest first
	private final Map<String, List<Item>> photos = new HashMap<>(); // by album id
	private final Map<String, List<Question>> questions = new HashMap<>(); // by survey id
	private final Map<String, List<Map<String, String>>> posts = new HashMap<>();
	private final AtomicInteger nextId = new AtomicInteger(1);
	private final ExecutorService executor = Executors.newCachedThreadPool();
	private HttpServer server;

	private StubServer(Path dataDir) throws IOException {
		Properties keys = new Properties();
		try (InputStream in = Files.newInputStream(dataDir.resolve("keys.properties"))) {
			keys.load(in);
		}
		key = keys.getProperty("key");
		secret = keys.getProperty("secret");
		facebookMe = Files.readString(dataDir.resolve("facebook_me.json"));
		content = item(children(load(dataDir.resolve("content.xml")), "item").get(0));

		for (Element e : children(load(dataDir.resolve("feed.xml")), "item"))
			feed.add(item(e));
		feed.sort(Comparator.comparingLong(Item::updateAt).reversed());

		for (Element album : children(load(dataDir.resolve("gallery_photos.xml")), "album")) {
			Item gallery = find("gallery", album.getAttribute("id"));
			List<Item> list = new ArrayList<>();
			for (Element e : children(album, "item")) {
				Item photo = item(e);
				if (photo.get("album_name") == null && gallery != null)
					photo.fields().add(new String[] { "album_name", gallery.get("name") });
				list.add(photo);
			}
			photos.put(album.getAttribute("id"), list);
		}

		for (Element survey : children(load(dataDir.resolve("surveys_questions.xml")), "questions")) {
			List<Question> list = new ArrayList<>();
			for (Element q : children(survey, "question")) {
				List<String[]> answers = new ArrayList<>();
				for (Element a : children(q, "answer"))
					answers.add(new String[] { a.getAttribute("id"), a.getTextContent().strip() });
				list.add(new Question(q.getAttribute("id"), children(q, "text").get(0).getTextContent().strip(), answers));
			}
			questions.put(survey.getAttribute("survey"), list);
		}
	}

	public static StubServer start(Path dataDir, int port) throws IOException {
		StubServer stub = new StubServer(dataDir);
		stub.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		stub.server.createContext("/", stub::handle);
		stub.server.setExecutor(stub.executor);
		stub.server.start();
		return stub;
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
		executor.shutdownNow();
	}

	/** Posts stored so far for "people", "image", "answer", "fb_object" or "fb_action", oldest first. */
	public List<Map<String, String>> posted(String kind) {
		synchronized (posts) {
			return new ArrayList<>(posts.getOrDefault(kind, List.of()));
		}
	}

	public static void main(String[] args) throws IOException {
		StubServer stub = start(Path.of(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 8080);
		System.out.println("Listening on http://127.0.0.1:" + stub.port());
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			String method = ex.getRequestMethod(), path = ex.getRequestURI().getRawPath();
			if (path.startsWith("/fb/")) {
				facebook(ex, method, path);
				return;
			}
			boolean get = method.equals("GET"), post = method.equals("POST");
			List<String[]> params = post ? params(ex.getRequestBody().readAllBytes()) : List.of();
			if (!signed(ex, method, path, params == null ? List.of() : params)) {
				reply(ex, 401, NO_ITEMS);
				return;
			}
			if (params == null) {
				reply(ex, 400, NO_ITEMS);
				return;
			}
			Map<String, String> query = query(ex.getRequestURI().getRawQuery());
			String lastSegment = path.substring(path.lastIndexOf('/') + 1);

			if (get && path.equals("/content"))
				reply(ex, 200, items(List.of(content)));
			else if (get && path.equals("/feed"))
				reply(ex, 200, items(feedPage(query.get("options"))));
			else if (get && path.matches("/(event|survey|video)"))
				reply(ex, 200, items(page(lastSegment, query.get("page"))));
			else if (get && path.equals("/gallery"))
				reply(ex, 200, items(ofType("gallery")));
			else if (get && path.matches("/(news|event|video)/[^/]+")) {
				Item item = find(path.substring(1, path.lastIndexOf('/')), lastSegment);
				reply(ex, 200, items(item == null ? List.of() : List.of(item)));
			} else if (get && path.matches("/gallery/[^/]+"))
				reply(ex, 200, items(photos.getOrDefault(lastSegment, List.of())));
			else if (get && path.matches("/survey/[^/]+"))
				reply(ex, 200, questionsXml(questions.get(lastSegment)));
			else if (post && path.equals("/people/create")) {
				String personId = store("people", map(params), "id", "person-");
				reply(ex, 201, items(List.of(new Item("person", List.of(new String[][] { { "id", personId } })))));
			} else if (post && path.equals("/image/create")) {
				Map<String, String> image = map(params);
				image.put("person", query.get("person"));
				String ident = store("image", image, "ident", "upload-");
				reply(ex, 201, items(List.of(new Item("image", List.of(new String[][] { { "ident", ident } })))));
			} else if (post && path.equals("/survey/answer")) {
				Map<String, String> answer = map(params);
				List<Question> survey = questions.get(answer.get("survey_id"));
				if (survey == null || !answered(survey, answer.get("answers"))) {
					reply(ex, 400, NO_ITEMS);
					return;
				}
				String answerId = store("answer", answer, "id", "answer-");
				reply(ex, 201, items(List.of(new Item("answer", List.of(new String[][] { { "id", answerId } })))));
			} else
				reply(ex, 404, NO_ITEMS);
		} catch (Exception e) {
			e.printStackTrace();
			reply(ex, 500, NO_ITEMS);
		} finally {
			ex.close();
		}
	}

	// Facebook side: a bearer token is enough, no signature
	private void facebook(HttpExchange ex, String method, String path) throws IOException {
		String auth = ex.getRequestHeaders().getFirst("Authorization");
		if (auth == null || !auth.startsWith("Bearer ") || auth.substring(7).isBlank()) {
			json(ex, 401, "{\"error\":{\"message\":\"An access token is required\"}}");
		} else if (method.equals("GET") && path.equals("/fb/me")) {
			json(ex, 200, facebookMe);
		} else if (method.equals("POST") && path.matches("/fb/(objects|actions)")) {
			String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).strip();
			if (!body.startsWith("{")) {
				json(ex, 400, "{\"error\":{\"message\":\"The body must be a JSON object\"}}");
				return;
			}
			Map<String, String> post = new LinkedHashMap<>();
			post.put("body", body);
			String id = path.endsWith("objects") ? store("fb_object", post, "id", "object-") : store("fb_action", post, "id", "action-");
			json(ex, 201, "{\"id\":\"" + id + "\"}");
		} else {
			json(ex, 404, "{\"error\":{\"message\":\"Unknown path\"}}");
		}
	}

	// message = METHOD \n path \n, plus name=urlencoded(value) joined with & for POSTs
	private boolean signed(HttpExchange ex, String method, String path, List<String[]> params) throws Exception {
		String message = method + "\n" + path + "\n";
		if (method.equals("POST"))
			message += params.stream().map(p -> p[0] + "=" + URLEncoder.encode(p[1], StandardCharsets.UTF_8)).collect(Collectors.joining("&"));
		Mac mac = Mac.getInstance("HmacSHA1");
		mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
		String hash = HexFormat.of().formatHex(mac.doFinal(message.getBytes(StandardCharsets.UTF_8)));
		return (key + ":" + hash).equals(ex.getRequestHeaders().getFirst("Authorization"));
	}

	// Every question of the survey answered once with one of its own answer ids
	private static boolean answered(List<Question> survey, String answers) {
		if (answers == null || answers.isEmpty())
			return false;
		Map<String, String> given = new HashMap<>();
		for (String pair : answers.split(",")) {
			String[] qa = pair.split(":", -1);
			if (qa.length != 2 || given.put(qa[0], qa[1]) != null)
				return false;
		}
		if (given.size() != survey.size())
			return false;
		for (Question q : survey)
			if (q.answers().stream().noneMatch(a -> a[0].equals(given.get(q.id()))))
				return false;
		return true;
	}

	// Stores a post under a new id (kept as idField) and returns that id
	private String store(String kind, Map<String, String> post, String idField, String idPrefix) {
		String id = idPrefix + nextId.getAndIncrement();
		post.put(idField, id);
		synchronized (posts) {
			posts.computeIfAbsent(kind, k -> new ArrayList<>()).add(Collections.unmodifiableMap(post));
		}
		return id;
	}

	private List<Item> ofType(String type) {
		return feed.stream().filter(i -> i.type().equals(type)).collect(Collectors.toList());
	}

	private Item find(String type, String id) {
		return feed.stream().filter(i -> i.type().equals(type) && id.equals(i.get("id"))).findFirst().orElse(null);
	}

	// ?page=N, counting from 1
	private List<Item> page(String type, String page) {
		int n;
		try {
			n = page == null ? 1 : Integer.parseInt(page);
		} catch (NumberFormatException e) {
			n = 1;
		}
		return n < 1 ? List.of() : ofType(type).stream().skip((long) (n - 1) * PAGE_SIZE).limit(PAGE_SIZE).collect(Collectors.toList());
	}

	// ?options=date_start:<t> gives the items strictly older than t
	private List<Item> feedPage(String options) {
		long before = Long.MAX_VALUE;
		if (options != null) {
			try {
				before = Long.parseLong(options.replaceFirst("^date_start:", ""));
			} catch (NumberFormatException e) {
				return List.of();
			}
		}
		long t = before;
		return feed.stream().filter(i -> i.updateAt() < t).limit(PAGE_SIZE).collect(Collectors.toList());
	}

	private static String items(List<Item> items) {
		if (items.isEmpty())
			return NO_ITEMS;
		StringBuilder sb = new StringBuilder(XML_HEAD).append("<items>\n");
		for (Item item : items) {
			sb.append("<item type=\"").append(escape(item.type())).append("\">");
			for (String[] f : item.fields())
				sb.append('<').append(f[0]).append('>').append(escape(f[1])).append("</").append(f[0]).append('>');
			sb.append("</item>\n");
		}
		return sb.append("</items>").toString();
	}

	private static String questionsXml(List<Question> survey) {
		if (survey == null)
			return XML_HEAD + "<questions/>";
		StringBuilder sb = new StringBuilder(XML_HEAD).append("<questions>\n");
		for (Question q : survey) {
			sb.append("<question id=\"").append(escape(q.id())).append("\"><text>").append(escape(q.text())).append("</text>");
			for (String[] a : q.answers())
				sb.append("<answer id=\"").append(escape(a[0])).append("\">").append(escape(a[1])).append("</answer>");
			sb.append("</question>\n");
		}
		return sb.append("</questions>").toString();
	}

	// Line breaks in texts go out as &#13; (paragraph breaks)
	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
				.replace("\r\n", "&#13;").replace("\r", "&#13;").replace("\n", "&#13;");
	}

	private static void reply(HttpExchange ex, int status, String xml) throws IOException {
		send(ex, status, "text/xml; charset=UTF-8", xml);
	}

	private static void json(HttpExchange ex, int status, String json) throws IOException {
		send(ex, status, "application/json; charset=UTF-8", json);
	}

	private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}

	// <request><param name="a">v</param>...</request> as {name, value} in document order; null when not XML
	private static List<String[]> params(byte[] body) {
		try {
			Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(body)).getDocumentElement();
			List<String[]> list = new ArrayList<>();
			for (Element p : children(root, "param"))
				list.add(new String[] { p.getAttribute("name"), p.getTextContent() });
			return list;
		} catch (Exception e) {
			return null;
		}
	}

	private static Map<String, String> map(List<String[]> params) {
		Map<String, String> map = new LinkedHashMap<>();
		for (String[] p : params)
			map.put(p[0], p[1]);
		return map;
	}

	private static Map<String, String> query(String raw) {
		Map<String, String> query = new HashMap<>();
		if (raw != null)
			for (String pair : raw.split("&")) {
				int eq = pair.indexOf('=');
				query.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
						eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		return query;
	}

	private static Element load(Path file) throws IOException {
		try {
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file.toFile()).getDocumentElement();
		} catch (Exception e) {
			throw new IOException("Cannot read " + file, e);
		}
	}

	private static List<Element> children(Element parent, String name) {
		List<Element> list = new ArrayList<>();
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element e && e.getTagName().equals(name))
				list.add(e);
		return list;
	}

	private static Item item(Element e) {
		List<String[]> fields = new ArrayList<>();
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element f)
				fields.add(new String[] { f.getTagName(), f.getTextContent().strip() });
		return new Item(e.getAttribute("type"), fields);
	}
}
