package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the app's backend HTTP API: the URLs of com.dormeno.client.utils.Constants, served
 * on 127.0.0.1 with the JDK's HttpServer. State lives in memory and starts from the seed file
 * /stubserver/seed.json on the class path (categories, workers, coupons, place names, two users
 * with a few finished and evaluated orders); stop() and start() again give a fresh copy.
 *
 * Every answer is JSON with "rs": {"ok": 1} or {"ok": 0, "msg": reason}. Every request but the
 * headshot download is signed: sign = MD5 of the raw query text before "&sign=" followed by the
 * device's salt, and the salt is MD5(SECRET + deviceId), so it survives a restart. The salt request
 * itself is signed with MD5(deviceId) only.
 *
 * The public fields are the state, for tests to read afterwards. Requests are answered while
 * holding the server's lock, so a reader may synchronize on the server to see a settled state.
 */
public class StubServer {
	public static final int DEFAULT_PORT = 18765;
	/** Distance, in km, within which the workers of a category are notified of a request. */
	public static final double REQUEST_DISTANCE = 7;
	private static final String SECRET = "dormeno-stub-secret";
	private static final String SALT_PATH = "/device/randomSalt";
	private static final String HEADSHOT_PATH = "/headshot";
	private static final List<String> SIGNED_PATHS = Arrays.asList("/category/all", "/worker/near",
			"/worker/get", "/evaluation/query", "/evaluation/add", "/user/verifyCode", "/user/login",
			"/user/update", "/request/add", "/request/query", "/request/responses", "/request/terminate",
			"/location/get", "/order/add", "/order/query", "/order/cancel", "/order/delete",
			"/order/statement", "/coupon/query", "/coupon/bind", "/feedback/add");

	public static final int ORDER_ACTIVE = 1;
	public static final int ORDER_OVER = 10;
	public static final int ORDER_CANCELLED = 40;

	private static final Map<Integer, StubServer> RUNNING = new HashMap<Integer, StubServer>();

	public static class User {
		public String userId;
		public String mobile;
		/** Set at login, cleared (null) at logout. */
		public String deviceToken;
		public String userAgent;
	}

	public static class ServiceRequest {
		public String requestId;
		public String userId;
		public String mobile;
		public int catId;
		/** Milliseconds. */
		public long serviceDate;
		public long addTime;
		public String description;
		public String addressId;
		public String addressDetail;
		public String locationId;
		/** Ten-thousandths of a degree. */
		public int lat;
		public int lon;
		/** The workers notified, who are also its responders, nearest first. */
		public List<String> workerIds = new ArrayList<String>();
		public boolean terminated;
	}

	public static class Statement {
		public int salary;
		public int salaryUnit;
		/** Milliseconds. */
		public long startTime;
		public long endTime;
	}

	public static class Order {
		public String orderId;
		public String requestId;
		public String userId;
		public String workerId;
		public int catId;
		public String addressDetail;
		public int agreedSalary;
		public String couponCode;
		public String payType;
		public String mobile;
		/** Milliseconds. */
		public long serviceDate;
		public int orderStatus = ORDER_ACTIVE;
		public Statement statement;
		public boolean deleted;
	}

	public static class Evaluation {
		public String orderId;
		public String workerId;
		public String userId;
		public String content;
		/** 5 good, 3 ordinary, 0 bad. */
		public int score;
		public long addTime;
	}

	public static class Coupon {
		public String code;
		public String couponDefineId;
		/** Null while unbound. */
		public String userId;
		public boolean used;
	}

	public static class Feedback {
		public String content;
		public String contactWay;
		public String userId;
		public long addTime;
	}

	/** catId to the seed object {catId, catName, salaryUnit, salaryUnitName}. */
	public final Map<Integer, JSONObject> categories = new TreeMap<Integer, JSONObject>();
	public final Map<String, String> certNames = new HashMap<String, String>();
	/** Place name to locationId. */
	public final Map<String, String> locations = new HashMap<String, String>();
	/** workerId to the seed object (lat/lon in ten-thousandths, categories, certifications). */
	public final Map<String, JSONObject> workers = new LinkedHashMap<String, JSONObject>();
	public final Map<String, User> users = new LinkedHashMap<String, User>();
	/** Mobile to the last code issued. */
	public final Map<String, String> verifyCodes = new HashMap<String, String>();
	public final Map<String, ServiceRequest> requests = new LinkedHashMap<String, ServiceRequest>();
	/** addressId to addressDetail, one per request. */
	public final Map<String, String> addresses = new HashMap<String, String>();
	public final Map<String, Order> orders = new LinkedHashMap<String, Order>();
	public final List<Evaluation> evaluations = new ArrayList<Evaluation>();
	public final Map<String, Coupon> coupons = new LinkedHashMap<String, Coupon>();
	public final List<Feedback> feedbacks = new ArrayList<Feedback>();
	/** Headshot id to the number of times it was downloaded. */
	public final Map<String, Integer> headshotDownloads = new HashMap<String, Integer>();

	private final int port;
	private final HttpServer http;
	private final Random random = new Random();
	private int nextId = 1000;

	/**
	 * Starts a server on 127.0.0.1:port, or returns the one already running there.
	 */
	public static StubServer start(int port) throws IOException {
		synchronized (RUNNING) {
			StubServer server = RUNNING.get(port);
			if (server == null) {
				server = new StubServer(port);
				RUNNING.put(port, server);
			}
			return server;
		}
	}

	public void stop() {
		synchronized (RUNNING) {
			http.stop(0);
			RUNNING.remove(port);
		}
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
		start(port);
		System.out.println("StubServer on http://127.0.0.1:" + port + "/");
	}

	private StubServer(int port) throws IOException {
		this.port = port;
		try {
			loadSeed();
		} catch (Exception e) {
			throw new IOException("cannot load /stubserver/seed.json", e);
		}
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		http.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				try {
					StubServer.this.handle(exchange);
				} finally {
					exchange.close();
				}
			}
		});
		http.start();
	}

	private void loadSeed() throws Exception {
		JSONObject seed = new JSONObject(new String(resource("/stubserver/seed.json"), "UTF-8"));
		JSONArray list = seed.getJSONArray("categories");
		for (int i = 0; i < list.length(); i++) {
			categories.put(list.getJSONObject(i).getInt("catId"), list.getJSONObject(i));
		}
		putAll(seed.getJSONObject("certTypes"), certNames);
		putAll(seed.getJSONObject("locations"), locations);
		list = seed.getJSONArray("workers");
		for (int i = 0; i < list.length(); i++) {
			workers.put(list.getJSONObject(i).getString("workerId"), list.getJSONObject(i));
		}
		list = seed.getJSONArray("coupons");
		for (int i = 0; i < list.length(); i++) {
			Coupon c = new Coupon();
			c.code = list.getJSONObject(i).getString("code");
			c.couponDefineId = list.getJSONObject(i).getString("couponDefineId");
			coupons.put(c.code, c);
		}
		list = seed.getJSONArray("users");
		for (int i = 0; i < list.length(); i++) {
			User u = new User();
			u.userId = list.getJSONObject(i).getString("userId");
			u.mobile = list.getJSONObject(i).getString("mobile");
			users.put(u.userId, u);
		}
		list = seed.getJSONArray("orders");
		for (int i = 0; i < list.length(); i++) {
			JSONObject j = list.getJSONObject(i);
			Order o = new Order();
			o.orderId = j.getString("orderId");
			o.userId = j.getString("userId");
			o.mobile = users.get(o.userId).mobile;
			o.workerId = j.getString("workerId");
			o.catId = j.getInt("catId");
			o.addressDetail = j.getString("addressDetail");
			o.agreedSalary = j.getInt("agreedSalary");
			o.payType = "1";
			o.serviceDate = parseDate(j.getString("serviceDate"));
			o.orderStatus = j.getInt("orderStatus");
			if (j.has("statement")) {
				JSONObject s = j.getJSONObject("statement");
				o.statement = new Statement();
				o.statement.salary = s.getInt("salary");
				o.statement.salaryUnit = s.getInt("salaryUnit");
				o.statement.startTime = parseDate(s.getString("startTime"));
				o.statement.endTime = parseDate(s.getString("endTime"));
			}
			orders.put(o.orderId, o);
		}
		list = seed.getJSONArray("evaluations");
		for (int i = 0; i < list.length(); i++) {
			JSONObject j = list.getJSONObject(i);
			Order o = orders.get(j.getString("orderId"));
			addEvaluation(o, j.getString("content"), j.getInt("score"), parseDate(j.getString("addTime")));
		}
	}

	private static void putAll(JSONObject from, Map<String, String> to) throws Exception {
		Iterator<String> keys = from.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			to.put(key, from.getString(key));
		}
	}

	// ---------------------------------------------------------------- HTTP

	private synchronized void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String rawQuery = exchange.getRequestURI().getRawQuery();
		if (rawQuery == null) {
			rawQuery = "";
		}
		Map<String, String> p = parseQuery(rawQuery);
		if (HEADSHOT_PATH.equals(path)) {
			sendHeadshot(exchange, p.get("id"));
			return;
		}
		if (!SALT_PATH.equals(path) && !SIGNED_PATHS.contains(path)) {
			send(exchange, HttpURLConnection.HTTP_NOT_FOUND, "text/plain", "not found".getBytes("UTF-8"));
			return;
		}
		JSONObject answer;
		try {
			if (SALT_PATH.equals(path)) {
				answer = randomSalt(p);
			} else if (!signOk(rawQuery, p)) {
				answer = fail("签名错误");
			} else {
				answer = answer(path, p);
			}
		} catch (Exception e) {
			answer = fail("服务器错误：" + e);
		}
		send(exchange, HttpURLConnection.HTTP_OK, "application/json; charset=UTF-8", answer.toString().getBytes("UTF-8"));
	}

	private JSONObject answer(String path, Map<String, String> p) throws Exception {
		switch (path) {
		case "/category/all": return categories();
		case "/worker/near": return workerList(p);
		case "/worker/get": return worker(p);
		case "/evaluation/query": return queryEvaluations(p);
		case "/evaluation/add": return addEvaluation(p);
		case "/user/verifyCode": return verifyCode(p);
		case "/user/login": return login(p);
		case "/user/update": return logout(p);
		case "/request/add": return addRequest(p);
		case "/request/query": return queryRequests(p);
		case "/request/responses": return responses(p);
		case "/request/terminate": return terminateRequest(p);
		case "/location/get": return location(p);
		case "/order/add": return addOrder(p);
		case "/order/query": return queryOrders(p);
		case "/order/cancel": return cancelOrder(p);
		case "/order/delete": return deleteOrder(p);
		case "/order/statement": return addStatement(p);
		case "/coupon/query": return queryCoupons(p);
		case "/coupon/bind": return bindCoupon(p);
		case "/feedback/add": return addFeedback(p);
		default:
			throw new IllegalArgumentException(path);
		}
	}

	private void sendHeadshot(HttpExchange exchange, String id) throws IOException {
		byte[] png = null;
		if (id != null && id.matches("\\w+")) {
			png = resource("/stubserver/headshots/" + id + ".png");
		}
		if (png == null) {
			send(exchange, HttpURLConnection.HTTP_NOT_FOUND, "text/plain", "no such headshot".getBytes("UTF-8"));
			return;
		}
		Integer count = headshotDownloads.get(id);
		headshotDownloads.put(id, count == null ? 1 : count + 1);
		send(exchange, HttpURLConnection.HTTP_OK, "image/png", png);
	}

	private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	// ---------------------------------------------------------------- signing

	/** The device's salt, derived from its id. */
	public static String salt(String deviceId) {
		return md5(SECRET + deviceId);
	}

	/** The text signed is the raw query up to the last "&sign=", followed by the salt. */
	private static boolean signOk(String rawQuery, Map<String, String> p) {
		int at = rawQuery.lastIndexOf("&sign=");
		String deviceId = p.get("deviceId");
		if (at < 0 || deviceId == null || deviceId.length() == 0 || !p.containsKey("timestamp")) {
			return false;
		}
		return rawQuery.substring(at + "&sign=".length()).equals(md5(rawQuery.substring(0, at) + salt(deviceId)));
	}

	private JSONObject randomSalt(Map<String, String> p) throws Exception {
		String deviceId = p.get("deviceId");
		if (deviceId == null || deviceId.length() == 0 || !md5(deviceId).equals(p.get("sign"))) {
			return fail("签名错误");
		}
		return ok().put("randomSalt", salt(deviceId));
	}

	// ---------------------------------------------------------------- workers

	private JSONObject categories() throws Exception {
		JSONArray list = new JSONArray();
		for (JSONObject c : categories.values()) {
			list.put(new JSONObject().put("catId", c.getInt("catId")).put("catName", c.getString("catName")));
		}
		return ok().put("categories", list);
	}

	private JSONObject workerList(Map<String, String> p) throws Exception {
		List<JSONObject> near = near(num(p, "catId"), dbl(p, "lat"), dbl(p, "lon"), dbl(p, "distance"));
		int pageNo = Math.max(1, num(p, "pageNo"));
		int pageSize = num(p, "pageSize") > 0 ? num(p, "pageSize") : 20;
		JSONArray page = new JSONArray();
		for (int i = (pageNo - 1) * pageSize; i < near.size() && i < pageNo * pageSize; i++) {
			page.put(workerJson(near.get(i)));
		}
		return ok().put("workerCount", near.size()).put("workers", page);
	}

	private JSONObject worker(Map<String, String> p) throws Exception {
		JSONObject w = workers.get(p.get("workerId"));
		if (w == null) {
			return fail("服务人员不存在");
		}
		return ok().put("worker", workerJson(w));
	}

	/**
	 * The workers of a category within distanceKm of a point given in degrees, nearest first.
	 */
	private List<JSONObject> near(int catId, double lat, double lon, double distanceKm) throws Exception {
		final Map<JSONObject, Double> distances = new HashMap<JSONObject, Double>();
		List<JSONObject> result = new ArrayList<JSONObject>();
		for (JSONObject w : workers.values()) {
			double d = haversine(lat, lon, w.getInt("lat") / 10000.0, w.getInt("lon") / 10000.0);
			if (d <= distanceKm && hasCategory(w, catId)) {
				distances.put(w, d);
				result.add(w);
			}
		}
		Collections.sort(result, new Comparator<JSONObject>() {
			@Override
			public int compare(JSONObject a, JSONObject b) {
				return Double.compare(distances.get(a), distances.get(b));
			}
		});
		return result;
	}

	private static boolean hasCategory(JSONObject worker, int catId) throws Exception {
		JSONArray cats = worker.getJSONArray("categories");
		for (int i = 0; i < cats.length(); i++) {
			if (cats.getJSONObject(i).getInt("catId") == catId) {
				return true;
			}
		}
		return false;
	}

	/** Kilometres between two points given in degrees. */
	private static double haversine(double lat1, double lon1, double lat2, double lon2) {
		double dLat = Math.toRadians(lat2 - lat1);
		double dLon = Math.toRadians(lon2 - lon1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
				* Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		return 6371 * 2 * Math.asin(Math.sqrt(a));
	}

	/** A worker as the app reads it (WorkerInfoParser). */
	private JSONObject workerJson(JSONObject w) throws Exception {
		JSONObject j = new JSONObject();
		String[] copied = { "workerId", "workerName", "mobile", "sex", "age", "degree", "nativePlaceName",
				"experience", "specialty", "score", "lat", "lon" };
		for (String key : copied) {
			j.put(key, w.get(key));
		}
		j.put("headshot", w.optString("headshot", ""));
		JSONArray cats = new JSONArray();
		JSONArray seedCats = w.getJSONArray("categories");
		for (int i = 0; i < seedCats.length(); i++) {
			JSONObject c = categories.get(seedCats.getJSONObject(i).getInt("catId"));
			cats.put(new JSONObject().put("catId", c.getInt("catId")).put("catName", c.getString("catName"))
					.put("salaryMin", seedCats.getJSONObject(i).getInt("salaryMin"))
					.put("salaryMax", seedCats.getJSONObject(i).getInt("salaryMax"))
					.put("salaryUnitName", c.getString("salaryUnitName")).put("salaryUnit", c.getInt("salaryUnit")));
		}
		j.put("workerCategories", cats);
		JSONArray certs = new JSONArray();
		JSONArray seedCerts = w.getJSONArray("certifications");
		for (int i = 0; i < seedCerts.length(); i++) {
			int type = seedCerts.getInt(i);
			certs.put(new JSONObject().put("certType", type).put("certName", certNames.get("" + type)));
		}
		return j.put("workerCertifications", certs);
	}

	// ---------------------------------------------------------------- evaluations

	private JSONObject queryEvaluations(Map<String, String> p) throws Exception {
		String workerId = p.get("workerId");
		int good = 0, ordinary = 0, bad = 0;
		JSONArray list = new JSONArray();
		for (int i = evaluations.size() - 1; i >= 0; i--) {
			Evaluation e = evaluations.get(i);
			if (!e.workerId.equals(workerId)) {
				continue;
			}
			if (e.score >= 4) {
				good++;
			} else if (e.score >= 2) {
				ordinary++;
			} else {
				bad++;
			}
			list.put(new JSONObject().put("content", e.content).put("addTime", e.addTime)
					.put("user", new JSONObject().put("mobile", users.get(e.userId).mobile)));
		}
		return ok().put("good", good).put("oridinary", ordinary).put("bad", bad).put("evaluations", list);
	}

	private JSONObject addEvaluation(Map<String, String> p) throws Exception {
		Order o = orders.get(p.get("objectId"));
		if (o == null) {
			return fail("订单不存在");
		}
		addEvaluation(o, str(p, "content"), num(p, "score"), System.currentTimeMillis());
		return ok();
	}

	private void addEvaluation(Order o, String content, int score, long addTime) {
		Evaluation e = new Evaluation();
		e.orderId = o.orderId;
		e.workerId = o.workerId;
		e.userId = o.userId;
		e.content = content;
		e.score = score;
		e.addTime = addTime;
		evaluations.add(e);
	}

	// ---------------------------------------------------------------- users

	private JSONObject verifyCode(Map<String, String> p) throws Exception {
		String mobile = str(p, "mobile");
		if (mobile.length() == 0) {
			return fail("手机号码不能为空");
		}
		String code = String.format("%06d", random.nextInt(1000000));
		verifyCodes.put(mobile, code);
		return ok().put("verifyCode", code);
	}

	private JSONObject login(Map<String, String> p) throws Exception {
		String mobile = str(p, "mobile");
		String code = verifyCodes.get(mobile);
		if (code == null || !code.equals(p.get("verifyCode"))) {
			return fail("验证码错误");
		}
		User user = null;
		for (User u : users.values()) {
			if (u.mobile.equals(mobile)) {
				user = u;
			}
		}
		if (user == null) {
			user = new User();
			user.userId = newId();
			user.mobile = mobile;
			users.put(user.userId, user);
		}
		user.deviceToken = p.get("deviceToken");
		user.userAgent = p.get("userAgent");
		return ok().put("user", new JSONObject().put("userId", user.userId));
	}

	/** Logout: the device token is cleared. */
	private JSONObject logout(Map<String, String> p) throws Exception {
		User user = users.get(p.get("userId"));
		if (user == null) {
			return fail("用户不存在");
		}
		user.deviceToken = null;
		return ok();
	}

	// ---------------------------------------------------------------- requests

	private JSONObject addRequest(Map<String, String> p) throws Exception {
		User user = users.get(p.get("userId"));
		if (user == null) {
			return fail("请先登录");
		}
		JSONObject category = categories.get(num(p, "catId"));
		if (category == null) {
			return fail("服务类型不存在");
		}
		ServiceRequest r = new ServiceRequest();
		try {
			r.serviceDate = parseDate(str(p, "serviceDate"));
		} catch (ParseException e) {
			return fail("服务时间格式不正确");
		}
		r.requestId = newId();
		r.userId = user.userId;
		r.mobile = str(p, "mobile");
		r.catId = category.getInt("catId");
		r.addTime = System.currentTimeMillis();
		r.description = str(p, "description");
		r.addressId = newId();
		r.addressDetail = str(p, "addressDetail");
		r.locationId = str(p, "locationId");
		r.lat = num(p, "lat");
		r.lon = num(p, "lon");
		for (JSONObject w : near(r.catId, r.lat / 10000.0, r.lon / 10000.0, REQUEST_DISTANCE)) {
			r.workerIds.add(w.getString("workerId"));
		}
		addresses.put(r.addressId, r.addressDetail);
		requests.put(r.requestId, r);
		return ok().put("requestId", r.requestId).put("workerCount", r.workerIds.size());
	}

	/** The user's open requests, newest first. */
	private JSONObject queryRequests(Map<String, String> p) throws Exception {
		List<ServiceRequest> all = new ArrayList<ServiceRequest>(requests.values());
		JSONArray list = new JSONArray();
		for (int i = all.size() - 1; i >= 0; i--) {
			ServiceRequest r = all.get(i);
			if (r.userId.equals(p.get("userId")) && !r.terminated) {
				list.put(new JSONObject().put("requestId", r.requestId).put("catId", r.catId)
						.put("catName", categories.get(r.catId).getString("catName"))
						.put("serviceDate", r.serviceDate).put("description", r.description)
						.put("addressId", r.addressId).put("addressDetail", r.addressDetail)
						.put("addTime", r.addTime).put("workerCount", r.workerIds.size()));
			}
		}
		return ok().put("serviceRequests", list);
	}

	private JSONObject responses(Map<String, String> p) throws Exception {
		ServiceRequest r = requests.get(p.get("requestId"));
		if (r == null) {
			return fail("需求不存在");
		}
		JSONArray list = new JSONArray();
		for (String workerId : r.workerIds) {
			list.put(workerJson(workers.get(workerId)));
		}
		return ok().put("workers", list);
	}

	private JSONObject terminateRequest(Map<String, String> p) throws Exception {
		ServiceRequest r = requests.get(p.get("requestId"));
		if (r == null) {
			return fail("需求不存在");
		}
		r.terminated = true;
		return ok();
	}

	private JSONObject location(Map<String, String> p) throws Exception {
		String name = str(p, "locationName");
		String id = locations.get(name);
		if (id == null) {
			return fail("未知地区：" + name);
		}
		return ok().put("location", new JSONObject().put("locationId", id).put("locationName", name));
	}

	// ---------------------------------------------------------------- orders

	private JSONObject addOrder(Map<String, String> p) throws Exception {
		User user = users.get(p.get("userId"));
		if (user == null) {
			return fail("请先登录");
		}
		JSONObject worker = workers.get(p.get("workerId"));
		if (worker == null) {
			return fail("服务人员不存在");
		}
		JSONObject category = categories.get(num(p, "catId"));
		if (category == null) {
			return fail("服务类型不存在");
		}
		String code = str(p, "couponCode");
		Coupon coupon = coupons.get(code);
		if (code.length() > 0 && (coupon == null || !user.userId.equals(coupon.userId) || coupon.used)) {
			return fail("优惠码不可用");
		}
		Order o = new Order();
		try {
			o.serviceDate = parseDate(str(p, "serviceDate"));
		} catch (ParseException e) {
			return fail("服务时间格式不正确");
		}
		o.orderId = newId();
		o.requestId = str(p, "requestId");
		o.userId = user.userId;
		o.workerId = worker.getString("workerId");
		o.catId = category.getInt("catId");
		o.addressDetail = addresses.get(p.get("addressId"));
		if (o.addressDetail == null && requests.containsKey(o.requestId)) {
			o.addressDetail = requests.get(o.requestId).addressDetail;
		}
		o.agreedSalary = num(p, "agreedSalary");
		o.couponCode = code;
		o.payType = str(p, "payType");
		o.mobile = str(p, "mobile");
		if (coupon != null) {
			coupon.used = true;
		}
		orders.put(o.orderId, o);
		return ok().put("orderId", o.orderId);
	}

	/** The user's orders not deleted, newest first, one page. */
	private JSONObject queryOrders(Map<String, String> p) throws Exception {
		List<Order> mine = new ArrayList<Order>();
		for (Order o : orders.values()) {
			if (o.userId.equals(p.get("userId")) && !o.deleted) {
				mine.add(0, o);
			}
		}
		int pageNo = Math.max(1, num(p, "pageNo"));
		int pageSize = num(p, "pageSize") > 0 ? num(p, "pageSize") : 20;
		JSONArray list = new JSONArray();
		for (int i = (pageNo - 1) * pageSize; i < mine.size() && i < pageNo * pageSize; i++) {
			list.put(orderJson(mine.get(i)));
		}
		return ok().put("orders", list);
	}

	/** An order as the app reads it (OrderItemParser); serviceDate in seconds. */
	private JSONObject orderJson(Order o) throws Exception {
		JSONObject category = categories.get(o.catId);
		JSONObject j = new JSONObject().put("orderId", o.orderId)
				.put("category", new JSONObject().put("catId", o.catId).put("catName", category.getString("catName")))
				.put("worker", workerJson(workers.get(o.workerId))).put("orderStatus", o.orderStatus)
				.put("address", new JSONObject().put("addressDetail", o.addressDetail == null ? "" : o.addressDetail))
				.put("agreedSalary", o.agreedSalary).put("payType", o.payType).put("serviceDate", o.serviceDate / 1000);
		if (o.couponCode != null && o.couponCode.length() > 0) {
			j.put("couponCode", o.couponCode);
		}
		if (o.statement != null) {
			SimpleDateFormat shown = new SimpleDateFormat("yyyy-MM-dd HH:mm");
			j.put("statment", new JSONObject().put("salary", o.statement.salary)
					.put("salaryUnit", o.statement.salaryUnit)
					.put("startTimeStr", shown.format(o.statement.startTime))
					.put("endTimeStr", shown.format(o.statement.endTime)));
		}
		return j;
	}

	private JSONObject cancelOrder(Map<String, String> p) throws Exception {
		Order o = liveOrder(p);
		if (o == null) {
			return fail("订单不存在");
		}
		if (o.orderStatus != ORDER_ACTIVE) {
			return fail("订单已结束，不能取消");
		}
		o.orderStatus = ORDER_CANCELLED;
		return ok();
	}

	private JSONObject deleteOrder(Map<String, String> p) throws Exception {
		Order o = liveOrder(p);
		if (o == null) {
			return fail("订单不存在");
		}
		o.deleted = true;
		return ok();
	}

	private JSONObject addStatement(Map<String, String> p) throws Exception {
		Order o = liveOrder(p);
		if (o == null) {
			return fail("订单不存在");
		}
		if (o.orderStatus != ORDER_ACTIVE) {
			return fail("订单已结束");
		}
		Statement s = new Statement();
		try {
			s.startTime = parseDate(str(p, "startTime"));
			s.endTime = parseDate(str(p, "endTime"));
		} catch (ParseException e) {
			return fail("服务时间格式不正确");
		}
		s.salary = num(p, "salary");
		s.salaryUnit = num(p, "salaryUnit");
		o.statement = s;
		o.orderStatus = ORDER_OVER;
		return ok();
	}

	private Order liveOrder(Map<String, String> p) {
		Order o = orders.get(p.get("orderId"));
		return o == null || o.deleted ? null : o;
	}

	// ---------------------------------------------------------------- coupons, feedback

	/** The coupons the user has bound and not used. */
	private JSONObject queryCoupons(Map<String, String> p) throws Exception {
		JSONArray list = new JSONArray();
		for (Coupon c : coupons.values()) {
			if (c.userId != null && c.userId.equals(p.get("userId")) && !c.used) {
				list.put(new JSONObject().put("couponDefineId", c.couponDefineId).put("code", c.code));
			}
		}
		return ok().put("coupons", list);
	}

	private JSONObject bindCoupon(Map<String, String> p) throws Exception {
		if (!users.containsKey(p.get("userId"))) {
			return fail("请先登录");
		}
		Coupon c = coupons.get(str(p, "code"));
		if (c == null) {
			return fail("优惠码不存在");
		}
		if (c.userId != null) {
			return fail("优惠码已被绑定");
		}
		c.userId = p.get("userId");
		return ok();
	}

	private JSONObject addFeedback(Map<String, String> p) throws Exception {
		Feedback f = new Feedback();
		f.content = str(p, "content");
		f.contactWay = str(p, "contactWay");
		f.userId = p.get("userId");
		f.addTime = System.currentTimeMillis();
		feedbacks.add(f);
		return ok();
	}

	// ---------------------------------------------------------------- helpers

	private static JSONObject ok() throws Exception {
		return new JSONObject().put("rs", new JSONObject().put("ok", 1));
	}

	private static JSONObject fail(String msg) {
		try {
			return new JSONObject().put("rs", new JSONObject().put("ok", 0).put("msg", msg));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private String newId() {
		return "" + (++nextId);
	}

	/** Decoded parameters; a repeated name keeps its last value. */
	private static Map<String, String> parseQuery(String rawQuery) throws IOException {
		Map<String, String> p = new HashMap<String, String>();
		for (String pair : rawQuery.split("&")) {
			if (pair.length() > 0) {
				int eq = pair.indexOf('=');
				String key = eq < 0 ? pair : pair.substring(0, eq);
				String value = eq < 0 ? "" : pair.substring(eq + 1);
				p.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
			}
		}
		return p;
	}

	private static String str(Map<String, String> p, String key) {
		return p.get(key) == null ? "" : p.get(key).trim();
	}

	/** A number sent as text: "12", "12.5" (truncated), "" or junk (0). */
	private static int num(Map<String, String> p, String key) {
		return (int) dbl(p, key);
	}

	private static double dbl(Map<String, String> p, String key) {
		try {
			return Double.parseDouble(str(p, key));
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/** yyyyMMddHHmmss to milliseconds. */
	private static long parseDate(String text) throws ParseException {
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
		format.setLenient(false);
		return format.parse(text).getTime();
	}

	private static byte[] resource(String name) throws IOException {
		InputStream in = StubServer.class.getResourceAsStream(name);
		if (in == null) {
			return null;
		}
		try {
			return in.readAllBytes();
		} finally {
			in.close();
		}
	}

	/** 32 lower-case hex digits of the UTF-8 bytes. */
	public static String md5(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
			StringBuilder hex = new StringBuilder();
			for (byte b : digest) {
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
