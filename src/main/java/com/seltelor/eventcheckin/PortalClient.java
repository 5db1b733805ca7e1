/*
 * Keeps the device session and the selected event in private preferences, and makes size-limited
 * HTTPS requests to the device API. The session is turned into JSON, encrypted with AES-GCM under
 * a key held in the Android keystore, and stored as Base64 "iv:ciphertext". session() reverses
 * this and returns null on any failure. Every request goes through read(), which restricts the
 * path, checks the status and content type, caps the body size, and reports failures as
 * PortalException.
 */
package com.seltelor.eventcheckin;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONException;
import org.json.JSONObject;

final class PortalClient {
  private static final String ALIAS = "PlayCheck.Portal.1";
  static final String HOME = System.getProperty("playcheck.home",
      "https://checkin.example/tools/playcheck");
  static final String ADMIN = "https://admin.example/";
  private static final String API = HOME + "/api";
  private final SharedPreferences prefs;

  static final class Session {
    final String code;
    final String proof;
    final boolean approved;

    Session(String code, String proof, boolean approved) {
      this.code = code;
      this.proof = proof;
      this.approved = approved;
    }

    String auth() { return "Bearer " + code + "." + proof; }
  }

  /**
   * Holds the HTTP status of a non-200 reply, or 503 for a wrong content type or 413 for an
   * oversized body, as set in read().
   */
  static final class PortalException extends Exception {
    final int status;

    PortalException(int status) { this.status = status; }
  }

  PortalClient(Context context) {
    prefs = context.getSharedPreferences("playcheck_portal", Context.MODE_PRIVATE);
  }

  static String proof() {
    // 32 random bytes in unpadded URL-safe Base64 make exactly 43 characters, which is the form
    // session() requires of a stored proof.
    byte[] bytes = new byte[32];
    new SecureRandom().nextBytes(bytes);
    return Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_PADDING |
        Base64.NO_WRAP);
  }

  static String hash(String value) throws Exception {
    byte[] digest = MessageDigest.getInstance("SHA-256")
        .digest(value.getBytes(StandardCharsets.UTF_8));
    StringBuilder out = new StringBuilder();
    // Masking with 0xff stops negative bytes from printing sign-extended, so the result is always
    // 64 lowercase hex digits.
    for (byte item : digest) out.append(String.format(Locale.ROOT, "%02x", item & 0xff));
    return out.toString();
  }

  Session session() {
    try {
      String stored = prefs.getString("session", "");
      if (stored.isEmpty()) return null;
      // The IV comes before the first colon. A value without a colon leaves one part, and the
      // resulting exception is caught below like any decryption failure.
      String[] parts = stored.split(":", 2);
      Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
      cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128,
          Base64.decode(parts[0], Base64.NO_WRAP)));
      JSONObject data = new JSONObject(new String(cipher.doFinal(
          Base64.decode(parts[1], Base64.NO_WRAP)), StandardCharsets.UTF_8));
      Session session = new Session(data.getString("code"), data.getString("proof"),
          data.optBoolean("approved"));
      // Even a value that decrypts correctly is dropped unless the code is ten uppercase hex
      // characters and the proof has the 43-character form.
      if (!session.code.matches("[A-F0-9]{10}") ||
          !session.proof.matches("[A-Za-z0-9_-]{43}")) return null;
      return session;
    } catch (Exception ignored) {
      return null;
    }
  }

  void save(Session session) throws Exception {
    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
    // No IV is passed, so the cipher supplies one. It is read back with getIV() and stored before
    // the colon for session() to use.
    cipher.init(Cipher.ENCRYPT_MODE, key());
    JSONObject data = new JSONObject()
        .put("code", session.code)
        .put("proof", session.proof)
        .put("approved", session.approved);
    String value = Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP) + ":" +
        Base64.encodeToString(cipher.doFinal(data.toString().getBytes(StandardCharsets.UTF_8)),
            Base64.NO_WRAP);
    // commit() writes synchronously and reports failure, so a session that was not persisted
    // raises an exception.
    if (!prefs.edit().putString("session", value).commit()) {
      throw new IllegalStateException("로그인 상태를 저장하지 못했습니다.");
    }
  }

  void clear() {
    prefs.edit().remove("session").remove("selected").remove("event").apply();
  }

  String selection() {
    return prefs.getString("selected", "");
  }

  void clearSelection() {
    prefs.edit().remove("selected").remove("event").apply();
  }

  void select(EventProfile event) {
    try {
      // The cached snapshot lets selectedEvent() rebuild the profile without a request. If
      // serialization fails only the code is kept, and selectedEvent() then returns null.
      prefs.edit().putString("selected", event.code)
          .putString("event", event.snapshot().toString()).apply();
    } catch (JSONException e) {
      prefs.edit().putString("selected", event.code).remove("event").apply();
    }
  }

  EventProfile selectedEvent() {
    try {
      // With nothing cached parsing fails, and a cached copy whose code differs from the selected
      // code is also rejected, so in both cases the caller gets null.
      EventProfile event = new EventProfile(new JSONObject(prefs.getString("event", "")));
      if (!event.code.equals(selection())) return null;
      return event;
    } catch (JSONException | IllegalArgumentException ignored) {
      return null;
    }
  }

  JSONObject data(String path, JSONObject body, Session session) throws Exception {
    byte[] bytes = read(path, body, session, 256_000, "application/json");
    return new JSONObject(new String(bytes, StandardCharsets.UTF_8));
  }

  byte[] poster(String code, Session session) throws Exception {
    // The code is checked before it becomes part of the URL path. Poster bodies may be up to
    // 3,250,000 bytes of any image type.
    if (!code.matches("[A-Z][A-Z0-9_-]{1,15}")) throw new IllegalArgumentException();
    return read("/device/events/" + code + "/poster", null, session, 3_250_000,
        "image/");
  }

  private static byte[] read(String path, JSONObject body, Session session, int limit,
      String contentType) throws Exception {
    // Only device endpoints can be reached, and any path containing ".." is refused before a
    // connection is opened.
    if (!path.startsWith("/device/") || path.contains("..")) {
      throw new IllegalArgumentException();
    }
    HttpURLConnection connection = (HttpURLConnection) new URL(API + path).openConnection();
    // Redirects are not followed, so a 3xx reply fails the status check below as a
    // PortalException.
    connection.setInstanceFollowRedirects(false);
    connection.setConnectTimeout(10_000);
    connection.setReadTimeout(20_500);
    connection.setRequestProperty("Accept", contentType.equals("image/") ? "image/*" : contentType);
    if (session != null) connection.setRequestProperty("Authorization", session.auth());
    try {
      // A body turns the request into a fixed-length POST; without a body it is sent as a GET.
      if (body != null) {
        byte[] request = body.toString().getBytes(StandardCharsets.UTF_8);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        connection.setFixedLengthStreamingMode(request.length);
        try (OutputStream output = connection.getOutputStream()) { output.write(request); }
      }

      int status = connection.getResponseCode();
      if (status != 200) throw new PortalException(status);
      String type = connection.getContentType();
      if (type == null || !type.startsWith(contentType)) throw new PortalException(503);

      try (InputStream input = connection.getInputStream()) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int read;
        while ((read = input.read(buffer)) != -1) {
          // The size is checked before each write, so the buffer never goes over the limit. With
          // 256,000, full 8192-byte reads reach 253,952 after 31 chunks, and the 32nd would make
          // 262,144, so it throws.
          if (output.size() + read > limit) throw new PortalException(413);
          output.write(buffer, 0, read);
        }
        return output.toByteArray();
      }
    } finally {
      connection.disconnect();
    }
  }

  /**
   * Reuses the key under the fixed alias, or creates an AES key for GCM without padding the first
   * time. If that key is lost, stored sessions can no longer be decrypted and session() returns
   * null.
   */
  private static SecretKey key() throws Exception {
    KeyStore store = KeyStore.getInstance("AndroidKeyStore");
    store.load(null);
    SecretKey existing = (SecretKey) store.getKey(ALIAS, null);
    if (existing != null) return existing;
    KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES,
        "AndroidKeyStore");
    generator.init(new KeyGenParameterSpec.Builder(ALIAS,
        KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
        .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
        .build());
    return generator.generateKey();
  }
}
