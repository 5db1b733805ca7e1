/*
 * Tests plain rule classes with no activity or portal: LocalCheckIn's verdicts on scanned values,
 * EventProfile's checks, its snapshot round trip and its stage labels, and LayoutPolicy's size
 * figures. Each case pins an exact input to an exact output, so a change to a rule or a figure in
 * those classes shows up here first. One LocalCheckIn serves a whole test, so the order of its
 * calls decides the duplicate verdicts.
 */
package com.seltelor.eventcheckin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.seltelor.eventcheckin.LocalCheckIn.Result;

import org.json.JSONObject;
import org.junit.Test;

/** The rules the jobs rest on: local verdicts, event profiles and the layout figures. */
public class RulesTest {
  /**
   * An online token is the event code, a colon and 32 characters, 41 characters in all.
   */
  private static final String TOKEN = "SPRING26:abcdefghijklmnopqrstuvwxyz012345";

  @Test
  public void localCheckInVerdicts() {
    LocalCheckIn check = new LocalCheckIn();
    assertEquals(Result.INVALID, check.inspect("SPRING26", "hello", false));
    // Cutting it to 40 characters or adding one makes it invalid, so the length is part of the
    // check.
    assertEquals(Result.INVALID, check.inspect("SPRING26", TOKEN.substring(0, 40), false));
    assertEquals(Result.INVALID, check.inspect("SPRING26", TOKEN + "6", false));
    // A token or sample value naming another event's code is OTHER_EVENT, whatever the last
    // argument.
    assertEquals(Result.OTHER_EVENT, check.inspect("GALA26", TOKEN, false));
    assertEquals(Result.OTHER_EVENT, check.inspect("GALA26", "PLAYCHECK-LOCAL:SPRING26", true));
    // Online tokens go to the portal every time and are not remembered.
    assertEquals(Result.SEND, check.inspect("SPRING26", TOKEN, false));
    assertEquals(Result.SEND, check.inspect("SPRING26", TOKEN, false));
    // With the last argument true, the same token is judged on the device: read once, then a
    // duplicate.
    assertEquals(Result.READ, check.inspect("SPRING26", TOKEN, true));
    assertEquals(Result.DUPLICATE, check.inspect("SPRING26", TOKEN, true));
    // Samples are judged on the device even online, by their whole raw value.
    assertEquals(Result.READ, check.inspect("SPRING26", "PLAYCHECK-LOCAL:SPRING26:12", false));
    assertEquals(Result.DUPLICATE, check.inspect("SPRING26", "PLAYCHECK-LOCAL:SPRING26:12", false));
    // The sample value without :12 is a different raw value, so it is read as new.
    assertEquals(Result.READ, check.inspect("SPRING26", "PLAYCHECK-LOCAL:SPRING26", false));
    // clear() forgets remembered values, so the token is read again.
    check.clear();
    assertEquals(Result.READ, check.inspect("SPRING26", TOKEN, true));
  }

  @Test
  public void eventProfileChecksItsCodeAndNameAndReadsItsSnapshotBack() throws Exception {
    // Each rejected code breaks one rule: lowercase, a single character, a leading digit, a colon,
    // or 17 characters; SPRING_26-A below shows that underscore and hyphen pass.
    for (String code : new String[] { "spring", "S", "1SPRING", "SPRING:26", "ABCDEFGHIJKLMNOPQ" }) {
      assertThrows(code, IllegalArgumentException.class,
          () -> new EventProfile(new JSONObject().put("code", code).put("name", "봄")));
    }
    // A name is required as well as a code.
    assertThrows(IllegalArgumentException.class,
        () -> new EventProfile(new JSONObject().put("code", "SPRING26")));
    EventProfile bare = new EventProfile(new JSONObject().put("code", "AB").put("name", "봄"));
    // Missing optional fields become empty strings and false flags, so the joined string is empty.
    assertEquals("", bare.schedule + bare.venue + bare.lifecycle);
    assertFalse(bare.hasPoster || bare.checkinEnabled);
    EventProfile full = new EventProfile(new JSONObject().put("code", "SPRING_26-A")
        .put("name", "봄").put("schedule", "3월").put("venue", "홀").put("lifecycle", "checkin")
        .put("hasPoster", true).put("checkinEnabled", true));
    // Feeding snapshot() back to the constructor gives a profile with an equal snapshot and the
    // same flags.
    EventProfile copy = new EventProfile(full.snapshot());
    assertEquals(full.snapshot().toString(), copy.snapshot().toString());
    assertTrue(copy.hasPoster && copy.checkinEnabled);
  }

  @Test
  public void stageLabels() throws Exception {
    // Lifecycle values map to fixed labels; an empty value or one not listed, such as archived,
    // falls back to the check-in label.
    String[][] labels = { { "checkin", "현장 운영 중" }, { "registration_open", "사전등록 중" },
        { "registration_closed", "사전등록 마감" }, { "preparing", "준비 중" },
        { "completed", "완료" }, { "cancelled", "취소" }, { "", "체크인 가능" },
        { "archived", "체크인 가능" } };
    for (String[] label : labels) {
      assertEquals(label[1], new EventProfile(new JSONObject().put("code", "AB").put("name", "봄")
          .put("lifecycle", label[0])).stageLabel());
    }
  }

  @Test
  public void layoutFigures() {
    assertEquals(200, LayoutPolicy.sidePadding(1600));
    assertEquals(26, LayoutPolicy.sidePadding(800));
    assertEquals(16, LayoutPolicy.sidePadding(599));
    assertEquals(8, LayoutPolicy.bannerPadding(459));
    assertEquals(20, LayoutPolicy.bannerPadding(600));
    assertEquals(30, LayoutPolicy.bannerPadding(1200));
    assertEquals(35, LayoutPolicy.titleSize(900, 800));
    assertEquals(42, LayoutPolicy.titleSize(1200, 800));
    assertEquals(27, LayoutPolicy.titleSize(599, 800));
    assertEquals(23, LayoutPolicy.titleSize(599, 459));
    assertEquals(28, LayoutPolicy.titleSize(900, 459));
    // guideSide gives its third argument, 440, on a large view and less, 136, on a small one.
    assertEquals(440, LayoutPolicy.guideSide(1000, 800, 440));
    assertEquals(136, LayoutPolicy.guideSide(300, 200, 440));
    // 1.5 is 1080/720, the larger of the ratios 1080/720 and 1080/1280 ≈ 0.84.
    assertEquals(1.5f, LayoutPolicy.coverScale(1080, 1080, 720, 1280), 0.0001f);
    assertEquals(568, LayoutPolicy.guideCrop(734, 1.5f, 1280, 720));
    // A zero guide gives 720, and so does a large guide at scale 0.5, while a one-pixel guide at
    // scale 100 gives 1.
    assertEquals(720, LayoutPolicy.guideCrop(0, 1.5f, 1280, 720));
    assertEquals(720, LayoutPolicy.guideCrop(2000, 0.5f, 1280, 720));
    assertEquals(1, LayoutPolicy.guideCrop(1, 100f, 1280, 720));
    // At 520 the first figure passes only with the second at 400, not 600, and 519 fails even with
    // 400, while 600 passes with 900.
    assertTrue(LayoutPolicy.sideBySide(600, 900));
    assertTrue(LayoutPolicy.sideBySide(520, 400));
    assertFalse(LayoutPolicy.sideBySide(520, 600));
    assertFalse(LayoutPolicy.sideBySide(519, 400));
  }
}
