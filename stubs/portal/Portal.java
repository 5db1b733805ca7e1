/*
 * Replacement for the event portal that PlayCheck pairs with, for running the app on this machine.
 * One self-contained file on the JDK's HTTP server, listening on 127.0.0.1 only:
 *
 *   java stubs/portal/Portal.java PORT [DATA_FILE]
 *
 * and the app pointed at it with -Dplaycheck.home=http://127.0.0.1:PORT. It serves the device API
 * under /api/device/ (pairing, approval state, events, posters, check-in, sign-out) and the
 * administrator's approval page at /?pair=CODE. Its data (the administrator's email, the events,
 * their posters and attendees) comes from DATA_FILE, stubs/portal/sample.tsv by default; pairings
 * and check-ins live in memory.
 */
package portal;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Portal {
  /** A code can be approved for 10 minutes after it is issued. */
  private static final long APPROVAL_WINDOW_MS = 10 * 60 * 1000;
  private static final String JSON = "application/json; charset=utf-8";
  private static final Pattern TOKEN = Pattern.compile("([A-Z][A-Z0-9_-]{1,15}):[A-Za-z0-9_-]{32}");
  private static final Pattern POSTER = Pattern.compile("/api/device/events/([A-Z][A-Z0-9_-]{1,15})/poster");
  private static final Pattern FIELD = Pattern.compile(
      "\"((?:[^\"\\\\]|\\\\.)*)\"\\s*:\\s*(?:\"((?:[^\"\\\\]|\\\\.)*)\"|([-\\w.]+))");
  private static final SecureRandom RANDOM = new SecureRandom();

  private static final class Event {
    String code, name, schedule, venue, lifecycle;
    boolean checkin;
    Path poster;
  }

  private static final class Attendee {
    String event, name, at;
  }

  private static final class Pairing {
    String hash, device, purpose;
    long issued;
    boolean approved;
  }

  private String email = "";
  private final Map<String, Event> events = new LinkedHashMap<>();
  private final Map<String, Attendee> attendees = new HashMap<>();
  private final Map<String, Pairing> pairings = new HashMap<>();
  private final HttpServer server;

  public static void main(String[] args) throws Exception {
    if (args.length < 1) {
      System.err.println("usage: java stubs/portal/Portal.java PORT [DATA_FILE]");
      System.exit(2);
    }
    Portal portal = start(Integer.parseInt(args[0]),
        Paths.get(args.length > 1 ? args[1] : "stubs/portal/sample.tsv"));
    System.out.println("PlayCheck portal replacement on http://127.0.0.1:" + portal.port()
        + " (approval page: http://127.0.0.1:" + portal.port() + "/?pair=CODE)");
  }

  /** Starts a portal on the port (0 picks a free one) with the data file's events. */
  public static Portal start(int port, Path data) throws IOException {
    return new Portal(port, data);
  }

  private Portal(int port, Path data) throws IOException {
    // Lines: "email", "event" or "attendee", then tab-separated fields; # starts a comment.
    for (String line : Files.readAllLines(data, StandardCharsets.UTF_8)) {
      if (line.isBlank() || line.startsWith("#")) continue;
      String[] f = line.split("\t");
      if (f[0].equals("email")) email = f[1];
      else if (f[0].equals("event")) {
        Event event = new Event();
        event.code = f[1]; event.name = f[2]; event.schedule = f[3]; event.venue = f[4];
        event.lifecycle = f[5]; event.checkin = f[6].equals("on");
        event.poster = f[7].equals("-") ? null : data.resolveSibling(f[7]);
        events.put(event.code, event);
      } else if (f[0].equals("attendee")) {
        Matcher token = TOKEN.matcher(f[1]);
        if (!token.matches()) throw new IOException("bad token: " + f[1]);
        Attendee attendee = new Attendee();
        attendee.event = token.group(1); attendee.name = f[2];
        attendees.put(f[1], attendee);
      } else throw new IOException("bad line: " + line);
    }
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.createContext("/", this::handle);
    server.start();
  }

  public int port() { return server.getAddress().getPort(); }

  public void stop() { server.stop(0); }

  private void handle(HttpExchange exchange) throws IOException {
    try {
      String path = exchange.getRequestURI().getPath();
      boolean post = exchange.getRequestMethod().equals("POST");
      String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
      Matcher poster = POSTER.matcher(path);
      synchronized (this) {
        if (path.equals("/") && !post) page(exchange);
        else if (path.equals("/approve") && post) approve(exchange, body);
        else if (path.equals("/api/device/start") && post) pair(exchange, fields(body));
        else if (path.equals("/api/device/state") && post) state(exchange, fields(body));
        else if (path.equals("/api/device/events") && !post) events(exchange);
        else if (poster.matches() && !post) poster(exchange, poster.group(1));
        else if (path.equals("/api/device/checkin") && post) checkIn(exchange, fields(body));
        else if (path.equals("/api/device/signout") && post) signOut(exchange);
        else reply(exchange, 404, "{\"error\":\"not found\"}");
      }
    } catch (RuntimeException e) {
      reply(exchange, 400, "{\"error\":" + quote(String.valueOf(e.getMessage())) + "}");
    } finally {
      exchange.close();
    }
  }

  private void pair(HttpExchange exchange, Map<String, String> request) throws IOException {
    String hash = request.getOrDefault("proofHash", "");
    String purpose = request.getOrDefault("purpose", "");
    if (!hash.matches("[0-9a-f]{64}") || !purpose.matches("device|settings")) {
      reply(exchange, 400, "{\"error\":\"proofHash and purpose are required\"}");
      return;
    }
    String code;
    do {
      code = String.format("%010X", RANDOM.nextLong() & 0xFFFFFFFFFFL);
    } while (pairings.containsKey(code));
    Pairing pairing = new Pairing();
    pairing.hash = hash; pairing.device = request.getOrDefault("device", "");
    pairing.purpose = purpose; pairing.issued = System.currentTimeMillis();
    pairings.put(code, pairing);
    reply(exchange, 200, "{\"code\":" + quote(code) + "}");
  }

  private void state(HttpExchange exchange, Map<String, String> request) throws IOException {
    Pairing pairing = pairings.get(request.getOrDefault("code", ""));
    if (pairing == null || expired(pairing)
        || !pairing.hash.equals(sha256(request.getOrDefault("proof", "")))) {
      reply(exchange, 401, "{\"error\":\"unknown or expired code\"}");
      return;
    }
    reply(exchange, 200, "{\"status\":" + quote(pairing.approved ? "approved" : "pending") + "}");
  }

  private void events(HttpExchange exchange) throws IOException {
    if (device(exchange) == null) return;
    StringBuilder out = new StringBuilder("{\"email\":" + quote(email) + ",\"events\":[");
    for (Event event : events.values()) {
      if (out.charAt(out.length() - 1) == '}') out.append(',');
      out.append("{\"code\":").append(quote(event.code))
          .append(",\"name\":").append(quote(event.name))
          .append(",\"schedule\":").append(quote(event.schedule))
          .append(",\"venue\":").append(quote(event.venue))
          .append(",\"lifecycle\":").append(quote(event.lifecycle))
          .append(",\"hasPoster\":").append(event.poster != null)
          .append(",\"checkinEnabled\":").append(event.checkin).append('}');
    }
    reply(exchange, 200, out.append("]}").toString());
  }

  private void poster(HttpExchange exchange, String code) throws IOException {
    if (device(exchange) == null) return;
    Event event = events.get(code);
    if (event == null || event.poster == null) {
      reply(exchange, 404, "{\"error\":\"no poster\"}");
      return;
    }
    byte[] image = Files.readAllBytes(event.poster);
    String type = event.poster.toString().endsWith(".png") ? "image/png" : "image/jpeg";
    exchange.getResponseHeaders().set("Content-Type", type);
    exchange.sendResponseHeaders(200, image.length);
    exchange.getResponseBody().write(image);
  }

  private void checkIn(HttpExchange exchange, Map<String, String> request) throws IOException {
    if (device(exchange) == null) return;
    Event event = events.get(request.getOrDefault("code", ""));
    Attendee attendee = attendees.get(request.getOrDefault("token", ""));
    String refusal = event == null ? "선택한 행사를 찾을 수 없습니다."
        : !event.checkin ? "이 행사는 지금 현장 체크인을 받지 않습니다."
        : attendee == null ? "등록되지 않은 입장 QR입니다."
        : !attendee.event.equals(event.code) ? "다른 행사에 등록된 입장 QR입니다." : null;
    if (refusal != null) {
      reply(exchange, 200, "{\"status\":\"refused\",\"message\":" + quote(refusal) + "}");
      return;
    }
    String status = attendee.at == null ? "accepted" : "duplicate";
    if (attendee.at == null) {
      attendee.at = LocalTime.now().format(DateTimeFormatter.ofPattern("HH:mm"));
    }
    reply(exchange, 200, "{\"status\":" + quote(status) + ",\"name\":" + quote(attendee.name)
        + ",\"at\":" + quote(attendee.at) + "}");
  }

  private void signOut(HttpExchange exchange) throws IOException {
    String code = device(exchange);
    if (code == null) return;
    pairings.remove(code);
    reply(exchange, 200, "{\"status\":\"signed_out\"}");
  }

  /** The code of the approved device pairing that the Bearer names, or null after a 401. */
  private String device(HttpExchange exchange) throws IOException {
    String auth = exchange.getRequestHeaders().getFirst("Authorization");
    String[] parts = auth == null || !auth.startsWith("Bearer ")
        ? new String[0] : auth.substring(7).split("\\.", 2);
    Pairing pairing = parts.length == 2 ? pairings.get(parts[0]) : null;
    if (pairing == null || !pairing.approved || !pairing.purpose.equals("device")
        || !pairing.hash.equals(sha256(parts[1]))) {
      reply(exchange, 401, "{\"error\":\"not an approved device\"}");
      return null;
    }
    return parts[0];
  }

  private void page(HttpExchange exchange) throws IOException {
    String query = exchange.getRequestURI().getRawQuery();
    String code = query != null && query.startsWith("pair=")
        ? URLDecoder.decode(query.substring(5), StandardCharsets.UTF_8) : "";
    Pairing pairing = pairings.get(code);
    String about = pairing == null ? "" : "<p>" + html(pairing.device) + " · "
        + (pairing.purpose.equals("settings") ? "설정 승인" : "태블릿 연결")
        + (pairing.approved ? " · 승인됨" : "") + "</p>";
    html(exchange, 200, "<h1>태블릿 연결 승인</h1><p>관리자: " + html(email) + "</p>" + about
        + "<form method=\"post\" action=\"/approve\"><input name=\"pair\" value=\"" + html(code)
        + "\"> <button type=\"submit\">승인</button></form>");
  }

  private void approve(HttpExchange exchange, String body) throws IOException {
    String code = body.startsWith("pair=")
        ? URLDecoder.decode(body.substring(5), StandardCharsets.UTF_8).trim() : "";
    Pairing pairing = pairings.get(code);
    if (pairing == null || expired(pairing)) {
      html(exchange, 404, "<h1>승인할 수 없는 번호입니다</h1><p>" + html(code) + "</p>");
      return;
    }
    pairing.approved = true;
    html(exchange, 200, "<h1>승인했습니다</h1><p>" + html(code) + " · " + html(pairing.device)
        + "</p><p>태블릿으로 돌아가세요.</p>");
  }

  private static boolean expired(Pairing pairing) {
    return !pairing.approved && System.currentTimeMillis() - pairing.issued > APPROVAL_WINDOW_MS;
  }

  /** The fields of a flat JSON object, as strings. */
  private static Map<String, String> fields(String json) {
    Map<String, String> out = new HashMap<>();
    Matcher field = FIELD.matcher(json);
    while (field.find()) {
      out.put(unquote(field.group(1)), field.group(2) != null ? unquote(field.group(2))
          : field.group(3));
    }
    return out;
  }

  private static String unquote(String value) {
    StringBuilder out = new StringBuilder();
    for (int i = 0; i < value.length(); i++) {
      char c = value.charAt(i);
      if (c != '\\') { out.append(c); continue; }
      c = value.charAt(++i);
      switch (c) {
        case 'n': out.append('\n'); break;
        case 't': out.append('\t'); break;
        case 'r': out.append('\r'); break;
        case 'b': out.append('\b'); break;
        case 'f': out.append('\f'); break;
        case 'u': out.append((char) Integer.parseInt(value.substring(i + 1, i + 5), 16)); i += 4;
          break;
        default: out.append(c);
      }
    }
    return out.toString();
  }

  private static String quote(String value) {
    StringBuilder out = new StringBuilder("\"");
    for (char c : value.toCharArray()) {
      if (c == '"' || c == '\\') out.append('\\').append(c);
      else if (c < 0x20) out.append(String.format("\\u%04x", (int) c));
      else out.append(c);
    }
    return out.append('"').toString();
  }

  private static String html(String value) {
    return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
        .replace("\"", "&quot;");
  }

  private static String sha256(String value) {
    try {
      StringBuilder out = new StringBuilder();
      for (byte b : MessageDigest.getInstance("SHA-256")
          .digest(value.getBytes(StandardCharsets.UTF_8))) {
        out.append(String.format("%02x", b & 0xff));
      }
      return out.toString();
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }

  private static void reply(HttpExchange exchange, int status, String json) throws IOException {
    send(exchange, status, JSON, json);
  }

  private static void html(HttpExchange exchange, int status, String body) throws IOException {
    send(exchange, status, "text/html; charset=utf-8", "<!doctype html><meta charset=\"utf-8\">"
        + "<title>PlayCheck 관리자</title>" + body);
  }

  private static void send(HttpExchange exchange, int status, String type, String text)
      throws IOException {
    byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", type);
    exchange.sendResponseHeaders(status, bytes.length);
    exchange.getResponseBody().write(bytes);
  }
}
