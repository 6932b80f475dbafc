/*
 * Stand-in for the app's backend servers, which can't be had here: a small working HTTP server
 * (stubs/server). It keeps users, tokens, captchas, gold, questions, feedback and paper sends in
 * memory, starts from the seed data in stubs/server/seed.json, and answers every endpoint the app
 * calls from that store and the request. SMS and e-mail go to an outbox, readable at /outbox.
 * stubs/hosts points the app's host names at 127.0.0.1; the server listens on port 80.
 * Run on its own: main(), or start(port) from a test.
 */
package stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * An in-memory backend reached over HTTP. handle() parses each request into one parameter map and
 * routes it by path: /img/ and /files/ return images, /outbox returns the sent messages, /api/
 * goes to api() and then account(), and every other path gets an HTML page. api() is synchronized,
 * so store changes run one request at a time under the server's lock; lastCode() and the /outbox
 * reply take the same lock. News and papers are rebuilt from the seed on every call, so their
 * derived fields are never stored.
 */
public class StubServer {

	static final String HOST = "http://apps.example/";
	/**
	 * Reply codes go into a reply's "ret" field as decimal strings through ret(): ret(TOKEN) gives
	 * {"ret":"3003"}.
	 */
	static final int OK = 0, ERROR = 2, MOBILE_ERROR = 3001, CAPTCHA_ERROR = 3002, TOKEN = 3003,
			EMAIL_EXISTS = 3004, MOBILE_EXISTS = 3005, PASSWORD_ERROR = 3006, SMS_CAPTCHA_ERROR = 3007,
			OLD_PASSWORD_ERROR = 3008, NO_EMAIL = 3010, AVATAR_EMPTY = 3011, EMAIL_ERROR2 = 3015,
			NOT_EXIST = 3017, NO_PAPER = 4001, PAPER_EMAIL = 4002, NEED_GRANTED = 4003,
			FEEDBACK_EMPTY = 5001, QUESTION_EMPTY = 6001, NO_QUESTION = 6002;
	static final Pattern EMAIL = Pattern.compile("^[\\w.+-]+@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*\\.[A-Za-z]{2,}$");
	/**
	 * A 1 followed by exactly ten more digits, eleven digits in all.
	 */
	static final Pattern MOBILE = Pattern.compile("^1\\d{10}$");

	final JsonObject seed;
	/**
	 * Unix seconds when the server was built. Seeded news, questions and answers give their age in
	 * hours, and their times are computed against this value, so seed data always looks equally
	 * recent relative to start.
	 */
	final long started = System.currentTimeMillis() / 1000;
	/**
	 * Keyed by account. A user is first stored under the contact it registered with; rebind() adds
	 * the newly bound e-mail or mobile as a second key for the same object, so one user can appear
	 * under two keys.
	 */
	final Map<String, JsonObject> users = new ConcurrentHashMap<String, JsonObject>();
	/** Token to user; a user keeps its tokens when its login contact changes. */
	final Map<String, JsonObject> tokens = new ConcurrentHashMap<String, JsonObject>();
	/**
	 * Account to its newest code; a later send for the same account replaces the earlier one.
	 */
	final Map<String, String> captchas = new ConcurrentHashMap<String, String>();
	/**
	 * Uploaded images by generated name, served under /files/.
	 */
	final Map<String, byte[]> files = new ConcurrentHashMap<String, byte[]>();
	/**
	 * The live question list: seed copies first, then published questions appended in order.
	 */
	final List<JsonObject> questions = new ArrayList<JsonObject>();
	/** Mails and text messages "sent": to, subject, body and, for captchas, code. */
	public final List<JsonObject> outbox = new ArrayList<JsonObject>();
	public final List<JsonObject> feedback = new ArrayList<JsonObject>();
	/** The path and query of the request answered last. */
	public volatile String lastRequest;
	final Random random = new Random();
	/**
	 * Incremented only inside api's lock; the first registered user gets id "1".
	 */
	int userCount;
	HttpServer http;

	public StubServer(String seedPath) throws IOException {
		// The seed is read as UTF-8 and its questions are deep-copied, so the live list can grow
		// apart from the seed array.
		seed = JsonParser.parseString(new String(Files.readAllBytes(Paths.get(seedPath)),
				StandardCharsets.UTF_8)).getAsJsonObject();
		for (JsonElement q : seed.getAsJsonArray("questions")) {
			questions.add(q.getAsJsonObject().deepCopy());
		}
	}

	public static void main(String[] args) throws Exception {
		// Optional arguments: seed path first, then port; without them the server uses the
		// repository seed and port 80.
		StubServer server = new StubServer(args.length > 0 ? args[0] : "stubs/server/seed.json");
		server.start(args.length > 1 ? Integer.parseInt(args[1]) : 80);
		System.out.println("stub server on port " + server.http.getAddress().getPort());
	}

	public StubServer start(int port) throws IOException {
		// Idle connections stay open (the JDK closes them after 30 s): the app's client sends its
		// next request on one it kept, with no check that the server still holds it.
		System.setProperty("sun.net.httpserver.idleInterval", "86400");
		// Binds to the loopback address only, with a backlog of 50 pending connections.
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 50);
		// A single context on "/" sends every path to handle(). A thrown exception becomes a 500
		// reply carrying the exception text, and the exchange is closed in every case.
		http.createContext("/", exchange -> {
			try {
				handle(exchange);
			} catch (Exception e) {
				e.printStackTrace();
				send(exchange, 500, "text/plain; charset=utf-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
			} finally {
				exchange.close();
			}
		});
		http.start();
		// Java2D's first text takes seconds (fonts are looked up): pay for it before an image is asked for.
		new Thread(() -> {
			try {
				image("warm-up");
			} catch (IOException e) {
				e.printStackTrace();
			}
		}).start();
		return this;
	}

	public void stop() {
		// A delay of 0 stops the server without waiting for exchanges that are still running.
		http.stop(0);
	}

	/** The newest code sent to an account (a mobile number or an e-mail address), or null. */
	public synchronized String lastCode(String to) {
		// Scans from the end so the newest code wins; outbox entries without a code, such as reset
		// mails and paper sends, are skipped.
		for (int i = outbox.size() - 1; i >= 0; i--) {
			JsonObject mail = outbox.get(i);
			if (mail.get("to").getAsString().equals(to) && mail.has("code")) {
				return mail.get("code").getAsString();
			}
		}
		return null;
	}

	/** The stored user of an account, as the server holds it (password included). */
	public JsonObject user(String account) {
		return users.get(account);
	}

	// ---------------------------------------------------------------- requests

	void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		// Set before dispatch, so requests that fail or get a 404 are recorded too.
		lastRequest = exchange.getRequestURI().toString();
		Map<String, String> p = new HashMap<String, String>();
		Map<String, byte[]> uploads = new HashMap<String, byte[]>();
		// Query parameters go in first; form or multipart body fields parsed afterwards overwrite
		// any query key with the same name.
		parseQuery(exchange.getRequestURI().getRawQuery(), p);
		if ("POST".equals(exchange.getRequestMethod())) {
			byte[] body = readAll(exchange.getRequestBody());
			// String.valueOf turns a missing header into "null", so such a body is parsed as a
			// form instead of failing.
			String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
			if (type.startsWith("multipart/form-data")) {
				// 9 is the length of "boundary="; the rest of the header after it is taken as the
				// boundary.
				parseMultipart(body, type.substring(type.indexOf("boundary=") + 9), p, uploads);
			} else {
				parseQuery(new String(body, StandardCharsets.UTF_8), p);
			}
		}
		// /img/ renders any name. A /files/ path with an unknown name fails its test and falls
		// through to page(), which returns an HTML page.
		if (path.startsWith("/img/")) {
			send(exchange, 200, "image/png", image(path.substring(5)));
		} else if (path.startsWith("/files/") && files.containsKey(path.substring(7))) {
			send(exchange, 200, "image/png", files.get(path.substring(7)));
		} else if (path.equals("/outbox")) {
			// Locked because outbox is a plain list that api() appends to under the same lock.
			synchronized (this) {
				json(exchange, new Gson().toJsonTree(outbox));
			}
		} else if (path.startsWith("/api/")) {
			// A null reply means no endpoint matched the call, so the reply is a 404.
			JsonObject reply = api(path.substring(5), p, uploads);
			if (reply == null) {
				send(exchange, 404, "text/plain; charset=utf-8", "no such endpoint".getBytes(StandardCharsets.UTF_8));
			} else {
				json(exchange, reply);
			}
		} else {
			page(exchange, path, p);
		}
	}

	synchronized JsonObject api(String call, Map<String, String> p, Map<String, byte[]> uploads) {
		// A missing or unknown token leaves me null.
		String token = p.getOrDefault("token", "");
		JsonObject me = tokens.get(token);
		// Endpoints handled here return directly; calls not listed fall through to the prefix
		// checks below.
		switch (call) {
		case "content/get_categories":
			return list(seed.getAsJsonArray("categories"));
		case "content/get_list": {
			List<JsonObject> found = new ArrayList<JsonObject>();
			// Every string contains "", so with no keyword the whole category is listed.
			String keyword = p.getOrDefault("keyword", "");
			for (JsonObject n : news()) {
				// Without a catid, equals(null) is false and the list is empty.
				if (s(n, "catid").equals(p.get("catid")) && (s(n, "title").contains(keyword)
						|| s(n, "description").contains(keyword))) {
					found.add(n);
				}
			}
			return page(found, p);
		}
		case "content/get_update": {
			// For each category, the newest news time, or "0" if the category has no news.
			JsonArray times = new JsonArray();
			for (JsonElement c : seed.getAsJsonArray("categories")) {
				long newest = 0;
				for (JsonObject n : news()) {
					if (s(n, "catid").equals(s(c.getAsJsonObject(), "catid"))) {
						newest = Math.max(newest, Long.parseLong(s(n, "inputtime")));
					}
				}
				JsonObject t = new JsonObject();
				t.addProperty("catid", s(c.getAsJsonObject(), "catid"));
				t.addProperty("updatetime", String.valueOf(newest));
				times.add(t);
			}
			return list(times);
		}
		case "content/get_detail":
			for (JsonObject n : news()) {
				if (s(n, "catid").equals(p.get("catid")) && s(n, "id").equals(p.get("id"))) {
					return with(ret(OK), n);
				}
			}
			return ret(ERROR);
		case "exam_paper/get_list": {
			List<JsonObject> found = new ArrayList<JsonObject>();
			for (JsonObject paper : papers()) {
				// typeid must match. Each optional filter applies only when its parameter is sent,
				// and the parameter name "subjectids" is compared with the paper field
				// "subjectid".
				boolean match = s(paper, "typeid").equals(p.get("typeid"))
						&& (s(paper, "title").contains(p.getOrDefault("keyword", "")));
				for (String[] f : new String[][] { { "areaid", "areaid" }, { "gradeid", "gradeid" },
						{ "subjectids", "subjectid" }, { "schoolid", "schoolid" }, { "year", "year" } }) {
					match &= !p.containsKey(f[0]) || p.get(f[0]).equals(s(paper, f[1]));
				}
				if (match) {
					found.add(paper);
				}
			}
			return page(found, p);
		}
		case "exam_paper/get_detail": {
			JsonObject paper = paper(p.get("id"));
			return paper == null ? ret(NO_PAPER) : with(ret(OK), paper);
		}
		case "exam_paper/get_filter": {
			// Filter groups are keyed by typeid; an unknown or missing typeid gives an empty list.
			JsonElement groups = seed.getAsJsonObject("filters").get(p.getOrDefault("typeid", ""));
			return list(groups == null ? new JsonArray() : groups.getAsJsonArray());
		}
		case "exam_paper/send_to_email": {
			if (me == null) {
				return ret(TOKEN);
			}
			JsonObject paper = paper(p.get("id"));
			if (paper == null) {
				return ret(NO_PAPER);
			}
			// A user registered by mobile has an empty e-mail, which fails this check.
			if (!EMAIL.matcher(s(me, "email")).matches()) {
				return ret(PAPER_EMAIL);
			}
			int sends = me.get("sends").getAsInt();
			// After three sends, a user with no bound mobile is refused and sends stays at 3; once
			// a mobile is bound the count no longer limits sending.
			if (sends >= 3 && s(me, "mobile").equals("")) {
				return ret(NEED_GRANTED);
			}
			me.addProperty("sends", sends + 1);
			mail(s(me, "email"), "试卷：" + s(paper, "title"), s(paper, "link"), null);
			return ret(OK);
		}
		case "user/send_captcha": {
			boolean byMail = "email".equals(p.get("type"));
			// "type=email" selects the e-mail pattern and its error code; the account comes from
			// "mobile" when present, else from "account".
			String account = p.containsKey("mobile") ? p.get("mobile") : p.getOrDefault("account", "");
			if (!(byMail ? EMAIL : MOBILE).matcher(account).matches()) {
				return ret(byMail ? EMAIL_ERROR2 : MOBILE_ERROR);
			}
			// Only action "2" rejects an account that already exists; other actions send a code to
			// existing accounts as well.
			if ("2".equals(p.get("action")) && users.containsKey(account)) {
				return ret(byMail ? EMAIL_EXISTS : MOBILE_EXISTS);
			}
			// Six digits, zero-padded: a draw of 4217 gives "004217".
			String code = String.format("%06d", random.nextInt(1000000));
			captchas.put(account, code);
			// The code is also stored in the outbox entry, where lastCode() and /outbox read it.
			mail(account, "验证码", "您的验证码是 " + code, code);
			return ret(OK);
		}
		case "user/reg_email":
		case "user/reg_mobile": {
			boolean byMobile = call.endsWith("mobile");
			String account = p.getOrDefault(byMobile ? "mobile" : "email", "");
			// Existence is checked before the captcha, so a taken account reports EXISTS even when
			// the code is wrong.
			if (users.containsKey(account)) {
				return ret(byMobile ? MOBILE_EXISTS : EMAIL_EXISTS);
			}
			if (!captchaMatches(account, p.get("captcha"))) {
				return ret(byMobile ? SMS_CAPTCHA_ERROR : CAPTCHA_ERROR);
			}
			JsonObject user = new JsonObject();
			for (String f : new String[] { "email", "mobile", "avatar", "grade", "identity" }) {
				user.addProperty(f, "");
			}
			// "0": no grade (or arts/science) chosen yet, as the app reads it.
			user.addProperty("gradeid", "0");
			user.addProperty("scienceid", "0");
			user.addProperty(byMobile ? "mobile" : "email", account);
			user.addProperty("nickname", p.getOrDefault("nickname", ""));
			user.addProperty("password", p.getOrDefault("password", ""));
			user.addProperty("gold", 0);
			user.addProperty("sends", 0);
			user.addProperty("gold_day", "");
			// Pre-increment, so ids start at 1.
			user.addProperty("id", String.valueOf(++userCount));
			users.put(account, user);
			// Registration ends logged in, with the same reply as user/login.
			return login(account);
		}
		case "user/login": {
			// Either contact works once bound, since rebind() adds it as a key.
			JsonObject user = users.get(p.getOrDefault("account", ""));
			if (user == null) {
				return ret(NOT_EXIST);
			}
			if (!s(user, "password").equals(p.get("password"))) {
				return ret(PASSWORD_ERROR);
			}
			return login(p.get("account"));
		}
		}
		// Every other user/, ask/ and exam_site/ call goes to account(); any other unmatched call
		// yields null and so a 404.
		if (call.startsWith("user/") || call.startsWith("ask/") || call.startsWith("exam_site/")) {
			return account(call, p, uploads, me, token);
		}
		if (call.equals("common/get_grades")) {
			return list(seed.getAsJsonArray("grades"));
		}
		return null;
	}

	/**
	 * The first switch holds calls that work without a token; every later call needs one and gets
	 * TOKEN without it; an unmatched call returns null.
	 */
	JsonObject account(String call, Map<String, String> p, Map<String, byte[]> uploads, JsonObject me, String token) {
		// An anonymous caller's owner is "".
		String owner = me == null ? "" : s(me, "id");
		switch (call) {
		case "ask/get_suggestion_list":
		case "ask/get_my_list": {
			boolean mine = call.endsWith("my_list");
			if (mine && me == null) {
				return ret(TOKEN);
			}
			List<JsonObject> found = new ArrayList<JsonObject>();
			// Iterates backwards so later-published questions come first; page() re-sorts by
			// inputtime when the first row has one.
			for (int i = questions.size() - 1; i >= 0; i--) {
				JsonObject q = questions.get(i);
				// "My list" keeps questions whose owner equals the caller's id, the other list
				// keeps those whose owner differs. A missing type or subjectid defaults to the
				// question's own value, so that filter matches everything.
				if (s(q, "owner").equals(owner) == mine
						&& s(q, "type").equals(p.getOrDefault("type", s(q, "type")))
						&& s(q, "subjectid").equals(p.getOrDefault("subjectid", s(q, "subjectid")))) {
					found.add(question(q));
				}
			}
			return page(found, p);
		}
		case "ask/get_detail":
			for (JsonObject q : questions) {
				if (s(q, "askid").equals(p.get("askid"))) {
					return with(ret(OK), question(q));
				}
			}
			return ret(NO_QUESTION);

		case "user/forgot": {
			String email = p.getOrDefault("email", "");
			// Mails a reset link to the given address; no token is needed.
			if (!users.containsKey(email)) {
				return ret(NO_EMAIL);
			}
			mail(email, "找回密码", "请打开 " + HOST + "reset?email=" + email + " 设置新密码", null);
			return ret(OK);
		}
		case "user/feedback": {
			if (p.getOrDefault("content", "").trim().equals("")) {
				return ret(FEEDBACK_EMPTY);
			}
			JsonObject f = new JsonObject();
			f.addProperty("content", p.get("content"));
			// Anonymous feedback is kept with an empty user.
			f.addProperty("user", me == null ? "" : s(me, "id"));
			feedback.add(f);
			return ret(OK);
		}
		}
		if (me == null) {
			return ret(TOKEN);
		}
		switch (call) {
		case "user/logout":
			// Removes only this token; the user's other tokens stay valid.
			tokens.remove(token);
			return ret(OK);
		case "user/get_info": {
			JsonObject info = ret(OK);
			for (String f : new String[] { "nickname", "email", "mobile", "avatar", "gold", "grade", "gradeid", "scienceid", "identity" }) {
				info.add(f, me.get(f));
			}
			return info;
		}
		case "user/set_info": {
			if (p.containsKey("email")) {
				String email = p.get("email");
				if (!EMAIL.matcher(email).matches()) {
					return ret(EMAIL_ERROR2);
				}
				// Reusing the user's own address passes this check.
				if (users.containsKey(email) && users.get(email) != me) {
					return ret(EMAIL_EXISTS);
				}
				if (!captchaMatches(email, p.get("captcha_email"))) {
					return ret(CAPTCHA_ERROR);
				}
				// The old e-mail key is dropped and the new one maps to the same user, so existing
				// tokens stay valid.
				rebind(me, "email", email);
			}
			// These fields are stored as sent, without checks.
			for (String f : new String[] { "nickname", "identity", "scienceid" }) {
				if (p.containsKey(f)) {
					me.addProperty(f, p.get(f));
				}
			}
			if (p.containsKey("gradeid")) {
				me.addProperty("gradeid", p.get("gradeid"));
				// The grade name comes from the seed; an unknown gradeid leaves the previous name
				// in place.
				for (JsonElement g : seed.getAsJsonArray("grades")) {
					if (s(g.getAsJsonObject(), "gradeid").equals(p.get("gradeid"))) {
						me.addProperty("grade", s(g.getAsJsonObject(), "name"));
					}
				}
			}
			return ret(OK);
		}
		case "user/bind_mobile": {
			String mobile = p.getOrDefault("mobile", "");
			if (!MOBILE.matcher(mobile).matches()) {
				return ret(MOBILE_ERROR);
			}
			if (users.containsKey(mobile) && users.get(mobile) != me) {
				return ret(MOBILE_EXISTS);
			}
			if (!captchaMatches(mobile, p.get("captcha"))) {
				return ret(SMS_CAPTCHA_ERROR);
			}
			rebind(me, "mobile", mobile);
			return ret(OK);
		}
		case "user/password":
			if (!s(me, "password").equals(p.get("old_password"))) {
				return ret(OLD_PASSWORD_ERROR);
			}
			me.addProperty("password", p.getOrDefault("new_password", ""));
			return ret(OK);
		case "user/upload_avatar": {
			byte[] image = uploads.get("image");
			// Reads the multipart file part named "image".
			if (image == null || image.length == 0) {
				return ret(AVATAR_EMPTY);
			}
			String name = UUID.randomUUID() + ".png";
			files.put(name, image);
			me.addProperty("avatar", HOST + "files/" + name);
			return ret(OK);
		}
		case "user/get_today_gold": {
			int gold = 0;
			// Gold is paid once per local calendar date. With day_gold 5, the first call returns
			// "5" and raises gold from 0 to 5; a second call that day returns "0".
			String today = LocalDate.now().toString();
			if (!today.equals(s(me, "gold_day"))) {
				gold = seed.get("day_gold").getAsInt();
				me.addProperty("gold_day", today);
				me.addProperty("gold", me.get("gold").getAsInt() + gold);
			}
			JsonObject reply = ret(OK);
			reply.addProperty("gold", String.valueOf(gold));
			return reply;
		}
		case "ask/publish": {
			byte[] image = uploads.get("image");
			// A question needs text or an image.
			if (p.getOrDefault("content", "").trim().equals("") && image == null) {
				return ret(QUESTION_EMPTY);
			}
			JsonObject q = new JsonObject();
			// With 4 questions stored, the new one gets askid "5".
			q.addProperty("askid", String.valueOf(questions.size() + 1));
			q.addProperty("owner", owner);
			q.addProperty("type", p.getOrDefault("type", "homework"));
			q.addProperty("subjectid", p.getOrDefault("subjectid", ""));
			q.addProperty("subject", subjectName(p.getOrDefault("subjectid", "")));
			q.addProperty("content", p.getOrDefault("content", ""));
			q.addProperty("inputtime", String.valueOf(System.currentTimeMillis() / 1000));
			q.addProperty("status", "0");
			if (image != null) {
				String name = UUID.randomUUID() + ".png";
				files.put(name, image);
				q.addProperty("image", HOST + "files/" + name);
			}
			questions.add(q);
			return ret(OK);
		}
		case "exam_site/get_subjects": {
			JsonObject bySubject = seed.getAsJsonObject("exam_subjects");
			String gradeid = p.getOrDefault("gradeid", "");
			// Subjects are keyed "gradeid_scienceid". Without an exact match, the first key
			// starting with "gradeid_", in seed order, is used.
			JsonElement found = bySubject.get(gradeid + "_" + p.getOrDefault("scienceid", ""));
			for (String key : bySubject.keySet()) {
				if (found == null && key.startsWith(gradeid + "_")) {
					found = bySubject.get(key);
				}
			}
			return list(found == null ? new JsonArray() : found.getAsJsonArray());
		}
		case "exam_site/get_units":
			// A missing subjectid (or unitid below) matches nothing, because s() never returns
			// null.
			return select("units", "subjectid", p.get("subjectid"));
		case "exam_site/get_unit_data":
			return select("chapters", "unitid", p.get("unitid"));
		case "exam_site/get_article":
			for (JsonElement a : seed.getAsJsonArray("articles")) {
				if (s(a.getAsJsonObject(), "id").equals(p.get("articleid"))) {
					JsonObject reply = with(ret(OK), a.getAsJsonObject());
					reply.addProperty("link", HOST + "page/article?id=" + p.get("articleid"));
					reply.addProperty("shareLink", HOST + "page/article?id=" + p.get("articleid") + "&share=1");
					return reply;
				}
			}
			return ret(ERROR);
		}
		return null;
	}

	// ---------------------------------------------------------------- the store

	JsonObject login(String account) {
		// 32 hex characters. The token maps to the user object itself, so later changes to that
		// user are seen through every token.
		String token = UUID.randomUUID().toString().replace("-", "");
		tokens.put(token, users.get(account));
		JsonObject reply = ret(OK);
		reply.addProperty("token", token);
		return reply;
	}

	boolean captchaMatches(String account, String code) {
		// A null code never matches, and neither does any code for an account that was sent none.
		return code != null && code.equals(captchas.get(account));
	}

	/** Sets an account's e-mail or mobile; the user can then also log in with it. */
	void rebind(JsonObject user, String field, String value) {
		// Drops the old contact's key before adding the new one.
		users.remove(s(user, field));
		user.addProperty(field, value);
		users.put(value, user);
	}

	void mail(String to, String subject, String body, String code) {
		JsonObject mail = new JsonObject();
		mail.addProperty("to", to);
		mail.addProperty("subject", subject);
		mail.addProperty("body", body);
		if (code != null) {
			mail.addProperty("code", code);
		}
		outbox.add(mail);
	}

	List<JsonObject> news() {
		List<JsonObject> all = new ArrayList<JsonObject>();
		for (JsonElement e : seed.getAsJsonArray("news")) {
			JsonObject n = e.getAsJsonObject().deepCopy();
			// age_hours is replaced by a time: with started 1000000 and age 3, inputtime is
			// "989200".
			n.addProperty("inputtime", String.valueOf(started - n.remove("age_hours").getAsLong() * 3600));
			n.addProperty("link", HOST + "page/news?catid=" + s(n, "catid") + "&id=" + s(n, "id"));
			all.add(n);
		}
		return all;
	}

	List<JsonObject> papers() {
		List<JsonObject> all = new ArrayList<JsonObject>();
		for (JsonElement e : seed.getAsJsonArray("papers")) {
			JsonObject paper = e.getAsJsonObject().deepCopy();
			// Each page yields a question image and an answer image: paper 12 with 2 pages gets
			// paper12_q1, paper12_q2, paper12_a1 and paper12_a2, all drawn by /img/.
			int pages = paper.remove("pages").getAsInt();
			JsonArray questionPages = new JsonArray(), answerPages = new JsonArray();
			for (int i = 1; i <= pages; i++) {
				questionPages.add(pageImage("paper" + s(paper, "id") + "_q" + i));
				answerPages.add(pageImage("paper" + s(paper, "id") + "_a" + i));
			}
			paper.add("preview_q", questionPages);
			paper.add("preview_a", answerPages);
			paper.addProperty("link", HOST + "page/paper?id=" + s(paper, "id"));
			paper.addProperty("share_link", HOST + "page/paper?id=" + s(paper, "id") + "&share=1");
			all.add(paper);
		}
		return all;
	}

	JsonObject pageImage(String name) {
		JsonObject page = new JsonObject();
		page.addProperty("url", HOST + "img/" + name + ".png");
		return page;
	}

	JsonObject paper(String id) {
		// Rebuilds every paper on each lookup.
		for (JsonObject paper : papers()) {
			if (s(paper, "id").equals(id)) {
				return paper;
			}
		}
		return null;
	}

	/** A question as the app reads it: times in unix seconds, no owner. */
	JsonObject question(JsonObject stored) {
		// Works on a copy, so the stored question keeps its owner and its age field.
		JsonObject q = stored.deepCopy();
		q.remove("owner");
		if (q.has("age_hours")) {
			q.addProperty("inputtime", String.valueOf(started - q.remove("age_hours").getAsLong() * 3600));
		}
		if (q.has("answer")) {
			JsonObject answer = q.getAsJsonObject("answer");
			answer.addProperty("time", String.valueOf(started - answer.remove("age_hours").getAsLong() * 3600));
		}
		q.addProperty("share_link", HOST + "page/question?askid=" + s(q, "askid"));
		return q;
	}

	String subjectName(String id) {
		// Searches every grade's subject list and takes the first match; gives "" when none
		// matches.
		for (Map.Entry<String, JsonElement> list : seed.getAsJsonObject("exam_subjects").entrySet()) {
			for (JsonElement subject : list.getValue().getAsJsonArray()) {
				if (s(subject.getAsJsonObject(), "subjectid").equals(id)) {
					return s(subject.getAsJsonObject(), "subjectname");
				}
			}
		}
		return "";
	}

	JsonObject select(String table, String field, String value) {
		JsonArray found = new JsonArray();
		for (JsonElement e : seed.getAsJsonArray(table)) {
			if (s(e.getAsJsonObject(), field).equals(value)) {
				found.add(e);
			}
		}
		return list(found);
	}

	// ---------------------------------------------------------------- replies

	static String s(JsonObject json, String key) {
		JsonElement e = json.get(key);
		// A missing key or JSON null reads as "", so comparisons never meet null.
		return e == null || e.isJsonNull() ? "" : e.getAsString();
	}

	static JsonObject ret(int code) {
		JsonObject reply = new JsonObject();
		reply.addProperty("ret", String.valueOf(code));
		return reply;
	}

	static JsonObject with(JsonObject reply, JsonObject fields) {
		for (Map.Entry<String, JsonElement> e : fields.entrySet()) {
			// Adds the given elements themselves, not copies.
			reply.add(e.getKey(), e.getValue());
		}
		return reply;
	}

	static JsonObject list(JsonArray items) {
		JsonObject reply = ret(OK);
		reply.add("list", items);
		return reply;
	}

	/** One page (page from 1, count rows) of the rows, newest first as given. */
	static JsonObject page(List<JsonObject> rows, Map<String, String> p) {
		// Page and count are at least 1; text that is not a number throws, which the handler turns
		// into a 500. Page 2 with count 10 returns rows 10 to 19.
		int page = Math.max(1, Integer.parseInt(p.getOrDefault("page", "1")));
		int count = Math.max(1, Integer.parseInt(p.getOrDefault("count", "10")));
		// Sorts the caller's list in place, newest first, only when its first row has a time.
		if (!rows.isEmpty() && rows.get(0).has("inputtime")) {
			rows.sort((a, b) -> Long.compare(Long.parseLong(s(b, "inputtime")), Long.parseLong(s(a, "inputtime"))));
		}
		JsonArray items = new JsonArray();
		// A page past the end gives an empty list.
		for (int i = (page - 1) * count; i < Math.min(rows.size(), page * count); i++) {
			items.add(rows.get(i));
		}
		return list(items);
	}

	static void json(HttpExchange exchange, JsonElement reply) throws IOException {
		send(exchange, 200, "application/json; charset=utf-8", reply.toString().getBytes(StandardCharsets.UTF_8));
	}

	static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	/** The web pages the app opens: news and article pages, lectures, recharge, share pages. */
	void page(HttpExchange exchange, String path, Map<String, String> p) throws IOException {
		// The title stays the path when the id is unknown or the path is not one of the three.
		String title = path;
		String body = "";
		if (path.equals("/page/news")) {
			for (JsonObject n : news()) {
				if (s(n, "catid").equals(p.get("catid")) && s(n, "id").equals(p.get("id"))) {
					title = s(n, "title");
					body = s(n, "description");
				}
			}
		} else if (path.equals("/page/paper")) {
			JsonObject paper = paper(p.get("id"));
			title = paper == null ? "试卷不存在" : s(paper, "title");
		} else if (path.equals("/page/article")) {
			for (JsonElement a : seed.getAsJsonArray("articles")) {
				if (s(a.getAsJsonObject(), "id").equals(p.get("id"))) {
					title = s(a.getAsJsonObject(), "title");
				}
			}
		}
		StringBuilder query = new StringBuilder();
		// Every received parameter is listed on the page, showing what the app sent.
		for (Map.Entry<String, String> e : p.entrySet()) {
			query.append("<li>").append(e.getKey()).append(" = ").append(e.getValue()).append("</li>");
		}
		String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h1>"
				+ title + "</h1><p>" + body + "</p><ul>" + query + "</ul></body></html>";
		send(exchange, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
	}

	/** A page image: a white sheet with grey lines, its name on top. */
	static byte[] image(String name) throws IOException {
		BufferedImage image = new BufferedImage(300, 400, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, 300, 400);
		g.setColor(Color.LIGHT_GRAY);
		// Rows at y = 60, 84, … up to 372: 14 grey lines.
		for (int y = 60; y < 380; y += 24) {
			g.fillRect(20, y, 260, 4);
		}
		g.setColor(Color.BLACK);
		// 30 is the text baseline, not its top.
		g.drawString(name, 20, 30);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	// ---------------------------------------------------------------- parsing

	static void parseQuery(String query, Map<String, String> into) throws IOException {
		if (query == null || query.isEmpty()) {
			return;
		}
		for (String pair : query.split("&")) {
			int eq = pair.indexOf('=');
			// A pair without '=' gets the value ""; URLDecoder also turns '+' into a space.
			String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
			into.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
	}

	static void parseMultipart(byte[] body, String boundary, Map<String, String> fields, Map<String, byte[]> uploads) {
		// ISO-8859-1 maps each byte to one char and back, so file bytes come through the split
		// unchanged; text fields are then decoded as UTF-8.
		String text = new String(body, StandardCharsets.ISO_8859_1);
		Pattern name = Pattern.compile("name=\"([^\"]*)\"(; filename=\"[^\"]*\")?");
		// The boundary is quoted so its characters match literally. The preamble and the closing
		// "--" piece have no header with a name, so they are skipped.
		for (String part : text.split("--" + Pattern.quote(boundary))) {
			int split = part.indexOf("\r\n\r\n");
			Matcher m = name.matcher(split < 0 ? "" : part.substring(0, split));
			if (!m.find()) {
				continue;
			}
			// The value runs from the blank line to the part's end, without the CRLF that comes
			// before the next boundary.
			String value = part.substring(split + 4, part.endsWith("\r\n") ? part.length() - 2 : part.length());
			byte[] bytes = value.getBytes(StandardCharsets.ISO_8859_1);
			// A filename attribute marks a file upload; anything else is a text field.
			if (m.group(2) != null) {
				uploads.put(m.group(1), bytes);
			} else {
				fields.put(m.group(1), new String(bytes, StandardCharsets.UTF_8));
			}
		}
	}

	static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) != -1;) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	static {
		// Runs when the class loads, before main() or the constructor, so Java2D renders images
		// with no display.
		System.setProperty("java.awt.headless", "true");
	}
}
