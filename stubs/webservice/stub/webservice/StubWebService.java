// Stand-in for the company's web service, which can't be had: serves stubs/webservice/content.json on http://service.example/app/.
package stub.webservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class StubWebService {
	public static final String BASE = "http://service.example/app/";
	private static StubWebService instance;

	public volatile Path content = Paths.get("stubs/webservice/content.json");
	public final List<Map<String, String>> tokens = Collections.synchronizedList(new ArrayList<>());
	public final List<Map<String, String>> forms = Collections.synchronizedList(new ArrayList<>());
	public final List<String> requests = Collections.synchronizedList(new ArrayList<>());
	/** Bodies sent as they are, with 200 OK, in place of the answer for the paths named, as a broken server would. */
	public final Map<String, String> pages = new ConcurrentHashMap<>();
	private final Path images = Paths.get("stubs/webservice/img");
	private final HttpServer server;

	public static synchronized StubWebService start() {
		if (instance == null)
			instance = new StubWebService();
		return instance;
	}

	private StubWebService() {
		try {
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		server.setExecutor(Executors.newFixedThreadPool(4, r -> {
			Thread t = new Thread(r, "stub web service");
			t.setDaemon(true);
			return t;
		}));
		server.createContext("/app/", this::handle);
		server.start();
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getRawPath().substring("/app/".length());
			String query = ex.getRequestURI().getRawQuery();
			requests.add(query == null ? path : path + "?" + query);
			Map<String, String> params = decode(query);
			String method = ex.getRequestMethod();
			if (method.equals("POST") && (path.equals("scrivitoken.php") || path.equals("inviaform.php"))) {
				Map<String, String> form = decode(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
				boolean token = path.equals("scrivitoken.php");
				(token ? tokens : forms).add(form);
				System.out.println("stub web service: " + (token ? "token " : "form ") + form);
				send(ex, 200, "text/plain; charset=utf-8", "OK".getBytes(StandardCharsets.UTF_8));
			} else if (pages.containsKey(path)) {
				send(ex, 200, "text/html; charset=utf-8", pages.get(path).getBytes(StandardCharsets.UTF_8));
			} else if (method.equals("GET") && path.matches("img/[A-Za-z0-9_-]+\\.png") && Files.isRegularFile(images.resolve(path.substring(4)))) {
				send(ex, 200, "image/png", Files.readAllBytes(images.resolve(path.substring(4))));
			} else {
				Object answer = method.equals("GET") ? answer(path, params.get("id")) : null;
				if (answer == null)
					send(ex, 404, "text/plain; charset=utf-8", "Not found".getBytes(StandardCharsets.UTF_8));
				else
					send(ex, 200, "application/json; charset=utf-8", answer.toString().getBytes(StandardCharsets.UTF_8));
			}
		} catch (Exception e) {
			e.printStackTrace();
			send(ex, 500, "text/plain; charset=utf-8", e.toString().getBytes(StandardCharsets.UTF_8));
		} finally {
			ex.close();
		}
	}

	private Object answer(String path, String id) throws Exception {
		Path file = content;
		JSONObject c = new JSONObject(Files.readString(file, StandardCharsets.UTF_8));
		JSONObject company = c.getJSONObject("company");
		JSONArray photos = company.getJSONArray("photos");
		switch (path) {
			case "generico.php":
				return new JSONObject().put("Attivo", c.get("attivo"))
						.put("TimeAggiornamento", Files.getLastModifiedTime(file).toMillis())
						.put("PlayStore", c.optString("playStore")).put("AppStore", c.optString("appStore"));
			case "home.php":
				return new JSONObject().put("Sottotitolo", company.optString("subtitle"))
						.put("LogoImg", BASE + company.optString("logo")).put("Logo", company.optString("name"))
						.put("Contenuto", company.optString("text")).put("Foto", urls(photos, ""));
			case "vetrina.php": {
				JSONArray shop = c.getJSONArray("shop");
				JSONArray list = new JSONArray();
				for (int i = 0; i < shop.length(); i++) {
					JSONObject category = shop.getJSONObject(i);
					JSONArray items = category.getJSONArray("items");
					JSONArray out = new JSONArray();
					for (int j = 0; j < items.length(); j++) {
						JSONObject item = items.getJSONObject(j);
						if (item.optString("id").equals(id))
							return detail(item).put("TitoloCategoria", category.optString("category"));
						out.put(summary(item));
					}
					list.put(new JSONObject().put(category.optString("category"), out));
				}
				return id == null ? list : null;
			}
			case "news.php": {
				JSONArray news = c.getJSONArray("news");
				JSONArray out = new JSONArray();
				for (int i = 0; i < news.length(); i++) {
					JSONObject item = news.getJSONObject(i);
					if (item.optString("id").equals(id))
						return detail(item);
					out.put(summary(item).put("speciale", item.optString("speciale")));
				}
				return id == null ? new JSONObject().put("News", out) : null;
			}
			case "galleria.php":
				return new JSONObject().put("FotoMini", urls(photos, "?mini")).put("FotoGrandi", urls(photos, ""));
			case "contatti.php": {
				JSONObject k = c.getJSONObject("contacts");
				return new JSONObject().put("RagioneSociale", company.optString("name"))
						.put("Indirizzo", k.optString("street")).put("Citta", k.optString("city"))
						.put("Cap", k.optString("cap")).put("Linkmap", k.optString("map"))
						.put("Mail", k.optString("mail")).put("Telefono", k.optString("phone"))
						.put("Orari", k.optString("hours")).put("Sito", k.optString("site"))
						.put("Facebook", k.optString("facebook")).put("Twitter", k.optString("twitter"))
						.put("Privacy", k.optString("privacy")).put("PrivacyLink", k.optString("privacyLink"));
			}
			default:
				return null;
		}
	}

	private static JSONObject summary(JSONObject item) throws Exception {
		return new JSONObject().put("id", item.optString("id")).put("titolo", item.optString("title"))
				.put("contenuto", item.optString("text")).put("immaginepiccola", BASE + item.optString("image"));
	}

	private static JSONObject detail(JSONObject item) throws Exception {
		return new JSONObject().put("immagine", BASE + item.optString("image"))
				.put("Titolo", item.optString("title")).put("Contenuto", item.optString("text"))
				.put("LinkAllegato", item.optString("link")).put("VideoAllegato", item.optString("video"))
				.put("ImmagineAllegato", item.optString("imageAttachment"));
	}

	private static JSONArray urls(JSONArray paths, String suffix) throws Exception {
		JSONArray out = new JSONArray();
		for (int i = 0; i < paths.length(); i++)
			out.put(BASE + paths.getString(i) + suffix);
		return out;
	}

	private static Map<String, String> decode(String s) {
		Map<String, String> map = new LinkedHashMap<>();
		if (s == null || s.isEmpty())
			return map;
		for (String pair : s.split("&")) {
			int eq = pair.indexOf('=');
			String key = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			map.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
		}
		return map;
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}
}
