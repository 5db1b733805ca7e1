/*
 * Calls PortalClient directly on the application context, not through the screens. It checks which
 * paths the client refuses, how it turns portal replies into statuses, and which stored sessions
 * and selections it accepts when reading them back. approvedSession registers a device with a new
 * proof and approves it through the portal, which gives a session the portal accepts. The
 * stored-session test edits the shared preferences by hand between reads.
 */
package com.seltelor.eventcheckin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import android.content.Context;
import android.content.SharedPreferences;

import com.seltelor.eventcheckin.PortalClient.PortalException;
import com.seltelor.eventcheckin.PortalClient.Session;

import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** PortalClient's request rules and its checks on the stored session. */
public class PortalClientTest extends Harness {
  /**
   * Built on the application context, so it works without launching the activity.
   */
  private final PortalClient client = new PortalClient(RuntimeEnvironment.getApplication());

  private Session approvedSession() throws Exception {
    // Only the hash of the proof goes to the portal with the start request; the proof itself is
    // kept for the session.
    String proof = PortalClient.proof();
    String code = client.data("/device/start", new JSONObject()
        .put("proofHash", PortalClient.hash(proof)).put("device", "test")
        .put("purpose", "device"), null).getString("code");
    assertEquals(200, approve(code));
    // The session is built by hand as approved, since approval happened at the portal and not
    // through the app.
    return new Session(code, proof, true);
  }

  @Test
  public void pathsOutsideTheDeviceApiAreRefusedBeforeConnecting() {
    // The portal is stopped first, so these checks pass only if the paths are refused without any
    // connection being made.
    stopPortal();
    assertThrows(IllegalArgumentException.class, () -> client.data("/admin", null, null));
    // A path that starts with the device prefix but climbs out with .. is refused too, and so is a
    // poster code with ..
    assertThrows(IllegalArgumentException.class,
        () -> client.data("/device/../admin", null, null));
    assertThrows(IllegalArgumentException.class, () -> client.poster("../X", null));
  }

  @Test
  public void repliesAreCheckedForStatusTypeAndSize() throws Exception {
    Session session = approvedSession();
    // Portal statuses surface as PortalException.status: an unknown path, a made-up session, and
    // the poster path fetched as data, which the test expects to be 503.
    assertEquals(404, assertThrows(PortalException.class,
        () -> client.data("/device/nothing", null, session)).status);
    assertEquals(401, assertThrows(PortalException.class,
        () -> client.data("/device/events", null, new Session("0000000000", "x", true))).status);
    assertEquals(503, assertThrows(PortalException.class,
        () -> client.data("/device/events/SPRING26/poster", null, session)).status);
    // poster() returns the raw bytes, so their count equals the sample poster file's size.
    assertEquals(Files.size(SAMPLE.resolveSibling("poster.png")),
        client.poster("SPRING26", session).length);

    Path large = Files.createTempFile("portal", ".tsv");
    // One event name of 90,000 Hangul syllables, three bytes each in UTF-8, makes the event list
    // about 270,000 bytes, which is expected to end in status 413.
    Files.writeString(large, "email\ta@b\nevent\tBIG\t" + "가".repeat(90_000)
        + "\t-\t-\tcheckin\ton\t-\n");
    // The new portal knows nothing of the first session, so a new one is approved.
    startPortal(large);
    Session again = approvedSession();
    assertEquals(413, assertThrows(PortalException.class,
        () -> client.data("/device/events", null, again)).status);
  }

  @Test
  public void storedSessionIsCheckedWhenReadBack() throws Exception {
    SharedPreferences prefs = RuntimeEnvironment.getApplication()
        .getSharedPreferences("playcheck_portal", Context.MODE_PRIVATE);
    String proof = PortalClient.proof();
    client.save(new Session("0123456789", proof, true));
    assertEquals(proof, client.session().proof);
    String stored = prefs.getString("session", "");
    // Swapping the second-to-last character between A and B changes the stored value without
    // changing its length, and the read-back check then rejects it.
    char last = stored.charAt(stored.length() - 2);
    prefs.edit().putString("session", stored.substring(0, stored.length() - 2)
        + (last == 'A' ? 'B' : 'A') + stored.charAt(stored.length() - 1)).commit();
    assertNull(client.session());
    // A value with no colon, a short proof and a code outside the accepted form are each saved but
    // rejected when read back.
    prefs.edit().putString("session", "no colon").commit();
    assertNull(client.session());
    client.save(new Session("0123456789", "short", true));
    assertNull(client.session());
    client.save(new Session("0123abcdef", proof, true));
    assertNull(client.session());

    client.select(new EventProfile(new JSONObject().put("code", "SPRING26").put("name", "봄")));
    assertEquals("SPRING26", client.selectedEvent().code);
    // Changing the stored selected code behind the client's back makes selectedEvent() return
    // null.
    prefs.edit().putString("selected", "GALA26").commit();
    assertNull(client.selectedEvent());
    // clear() removes both the session and the selection, leaving selection() as an empty string
    // rather than null.
    client.clear();
    assertNull(client.session());
    assertEquals("", client.selection());
  }
}
