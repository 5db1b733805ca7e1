/*
 * Drives the real activity through the Harness helpers to check the event list after sign-in, the
 * empty and failed list states, opening an event's scanner with its poster, the narrow and wide
 * layouts, and what a new launch restores from stored state. Each test starts from the sample
 * portal data. Tests that stop the portal rely on the session, selection and poster cache that
 * stay on the device across launch(). Waiting means turning the main looper with later() and
 * sleeping, because portal replies are posted back to the main looper.
 */
package com.seltelor.eventcheckin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ImageView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;

/** Jobs 3, 4 and 9: the event list, choosing an event, and a restart. */
public class EventsTest extends Harness {
  @Test
  public void listShowsTheAdministratorAndOneButtonPerEvent() throws Exception {
    signIn();
    await("admin@playcheck.example");
    // Each event button carries name, schedule, venue and stage label on four lines; the event
    // shown last also gets the note that QR codes are checked on the device.
    await("2026 봄 음악회\n2026-03-14 (토) 19:00\n서울 아트홀 대극장\n현장 운영 중");
    await("청년 창업 포럼\n2026-04-02 (목) 14:00\n코엑스 컨퍼런스룸 301\n사전등록 중");
    await("연말 후원의 밤\n2026-12-19 (토) 18:30\n그랜드 호텔 볼룸\n준비 중 · 기기에서 QR 확인");
    // The on-device note must not be attached to the registration event.
    assertFalse(screen().contains("사전등록 중 · 기기에서 QR 확인"));
  }

  @Test
  public void refreshShowsTheEmptyListHint() throws Exception {
    // A portal file holding only the administrator line lists no events, so the list after sign-in
    // is empty.
    Path empty = Files.createTempFile("portal", ".tsv");
    Files.writeString(empty, "email\tadmin@playcheck.example\n");
    startPortal(empty);
    // choose signs in and then clicks the refresh button as if it were an event.
    choose("행사 목록 새로고침");
    await("관리자 화면에서 행사 선택 목록 표시를 켜고 저장한 뒤 새로고침하세요.");
  }

  @Test
  public void failedLoadShowsItsMessageAndKeepsTheSession() throws Exception {
    signIn();
    // Stopping the portal after sign-in makes the refresh fail.
    stopPortal();
    click("행사 목록 새로고침");
    await("행사 목록을 불러오지 못했습니다.");
    // A relaunch reloads from the stopped portal and fails again, yet the stored session stays
    // approved.
    launch();
    await("행사 목록을 불러오지 못했습니다.");
    assertTrue(session().approved);
  }

  @Test
  public void choosingAnEventShowsTheScannerWithItsPoster() throws Exception {
    // Opening this event both shows its poster and writes it to the cache file that awaitPoster
    // checks.
    choose("2026 봄 음악회");
    await("QR 스캔 시작");
    await("2026-03-14 (토) 19:00");
    await("서울 아트홀 대극장");
    await("PlayCheck");
    awaitPoster();
    // The loading text must be gone once the poster is visible.
    assertFalse(screen().contains("행사 포스터를 불러오는 중입니다."));
  }

  @Test
  public void posterThatCannotBeLoadedSaysSo() throws Exception {
    // The list was loaded before the portal stopped, so only the poster download fails when the
    // event is opened.
    signIn();
    stopPortal();
    click("2026 봄 음악회");
    await("행사 포스터를 불러올 수 없습니다.");
  }

  @Test
  public void narrowScreenStacksWithoutAPosterPane() throws Exception {
    // With no Config qualifier the default screen size is used, and there the welcome pane is not
    // laid out.
    choose("청년 창업 포럼");
    await("QR 스캔 시작");
    assertFalse(screen().contains("행사에 오신 것을 환영합니다."));
  }

  @Test
  @Config(qualifiers = "w1280dp-h800dp-land")
  public void wideScreenWelcomesBesideTheScanner() throws Exception {
    choose("청년 창업 포럼");
    await("행사에 오신 것을 환영합니다.");
    // The poster's parent pane and the scanner preview are compared by their on-screen positions.
    View poster = posterView(), scan = first(view -> view instanceof QrPreview);
    int[] left = new int[2], right = new int[2];
    ((View) poster.getParent()).getLocationOnScreen(left);
    scan.getLocationOnScreen(right);
    // Side by side means the poster pane starts left of the preview and their tops lie within 100
    // pixels of each other.
    assertTrue(left[0] < right[0] && Math.abs(left[1] - right[1]) < 100);
  }

  @Test
  public void restartKeepsTheSessionEventAndCachedPoster() throws Exception {
    // With the poster cached and the portal stopped, the relaunch can only draw on the stored
    // session, selection and cache.
    choose("2026 봄 음악회");
    awaitPoster();
    stopPortal();
    launch();
    await("2026 봄 음악회");
    // Shown from the cache with the portal gone, and scans stay on the device.
    for (int round = 0; round < 200 && posterView().getVisibility() != View.VISIBLE; round++) {
      later(25);
      Thread.sleep(25);
    }
    assertEquals(View.VISIBLE, posterView().getVisibility());
    // The relaunch cannot confirm the event with the portal, so the scanner says no records will
    // be sent.
    await("행사 연결을 확인하지 못했습니다. 기록 전송 없음");
    QrPreview preview = startCamera();
    show(preview, token("김민지"));
    await("QR 판독 완료");
  }

  @Test
  public void restartVerifiesTheEventAgainstTheFreshList() throws Exception {
    // This event is in the fresh list, so after a relaunch the stored selection is kept and its
    // scanner prompt shows.
    choose("청년 창업 포럼");
    await("QR 스캔 시작");
    launch();
    await("개인 입장 QR을 준비해 주세요");
    // Storing a code that the fresh list lacks makes the next launch drop the selection, show the
    // event chooser and leave selection() empty.
    new PortalClient(activity).select(new EventProfile(new JSONObject()
        .put("code", "GONE26").put("name", "지난 행사")));
    launch();
    await("행사 선택");
    assertEquals("", new PortalClient(activity).selection());
  }

  /** Waits until the poster shows and its download is in the cache. */
  private void awaitPoster() throws InterruptedException {
    // The cache file name is a prefix plus the event code; a length of zero also covers a file
    // that does not exist yet.
    File cached = new File(activity.getCacheDir(), "poster-SPRING26");
    // Both conditions must hold before the loop stops early; after 200 rounds of 25 ms the
    // assertions below report whichever is missing.
    for (int round = 0; round < 200
        && (posterView().getVisibility() != View.VISIBLE || cached.length() == 0); round++) {
      later(25);
      Thread.sleep(25);
    }
    assertEquals(View.VISIBLE, posterView().getVisibility());
    assertTrue(cached.length() > 0);
  }

  private ImageView posterView() {
    // String.valueOf turns a missing content description into "null", which does not end in the
    // poster suffix, so such views are passed over.
    return (ImageView) first(view -> view instanceof ImageView
        && String.valueOf(view.getContentDescription()).endsWith(" 포스터"));
  }
}
