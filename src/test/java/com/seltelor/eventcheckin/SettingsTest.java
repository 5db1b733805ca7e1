/*
 * Covers the settings gate behind the ⋮ menu, which needs a new approval on the PC each time, and
 * what settings lead to: another event, signing out and the about link. It also checks that a
 * session revoked at the portal sends the app back to login, and how the back key unwinds each
 * screen. requestSettings walks the menu, the dialog and a button, then reads the ten-character
 * code from the screen. openSettings approves that code and waits for the settings screen.
 */
package com.seltelor.eventcheckin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.PopupMenu;

import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;

/** Jobs 7, 8, 10 and 11: settings, signing out, lost approval and the back key. */
public class SettingsTest extends Harness {
  /** Opens ⋮ -> 설정 and presses the dialog's button; returns the settings code shown. */
  private String requestSettings(int button) throws Exception {
    // The menu's first item must be settings, and its click listener is called directly through
    // the shadow popup.
    click("⋮");
    PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
    assertEquals("설정", menu.getMenu().getItem(0).getTitle());
    shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().getItem(0));
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals("관리자 로그인", shadowOf(dialog).getTitle());
    // The neutral button asks for approval on the PC and the positive one opens the approval page,
    // as the first two tests show.
    dialog.getButton(button).performClick();
    await("설정 승인");
    // The code is the screen line made of exactly ten characters from 0-9 and A-F.
    for (String line : screen().split("\n")) if (line.matches("[A-F0-9]{10}")) return line;
    throw new AssertionError(screen());
  }

  private void openSettings() throws Exception {
    choose("청년 창업 포럼");
    assertEquals(200, approve(requestSettings(DialogInterface.BUTTON_NEUTRAL)));
    poll("다른 행사 선택");
  }

  @Test
  public void settingsOpenOnlyAfterAFreshApprovalOnPc() throws Exception {
    choose("청년 창업 포럼");
    String code = requestSettings(DialogInterface.BUTTON_NEUTRAL);
    assertNull(shadowOf(activity.getApplication()).getNextStartedActivity());
    String admin = adminPage(code);
    // The portal's page marks this code as a settings approval, unlike a tablet pairing.
    assertTrue(admin, admin.contains("설정 승인 · "));
    // Eight seconds of polling without approval leave the approval screen in place.
    later(8000);
    await("설정 승인");
    approve(code);
    poll("다른 행사 선택");
    await("PlayCheck 소개 페이지");
    // The about line joins the app name and the version with two spaces.
    await("PlayCheck  v0.2.12");
    await("admin@playcheck.example");
    click("PlayCheck 소개 페이지");
    // The about entry opens a link, and going back from settings returns to the scanner's start
    // button.
    assertEquals("https://vendor.example/tools/playcheck",
        shadowOf(activity.getApplication()).getNextStartedActivity().getDataString());
    click("돌아가기");
    await("QR 스캔 시작");
  }

  @Test
  public void googleApprovalOpensThePageAndAnExpiredCodeShowsItsNotice() throws Exception {
    choose("청년 창업 포럼");
    String code = requestSettings(DialogInterface.BUTTON_POSITIVE);
    assertEquals("https://playcheck-admin.example/?pair=" + code,
        shadowOf(activity.getApplication()).getNextStartedActivity().getDataString());
    // Restarting the portal forgets the settings code, so the poll returns to the scanner and an
    // alert says the approval expired.
    startPortal(SAMPLE);
    poll("QR 스캔 시작");
    assertEquals("설정 승인 시간이 만료되었습니다. 다시 승인해 주세요.",
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
  }

  @Test
  public void anotherEventClearsTheSelection() throws Exception {
    openSettings();
    click("다른 행사 선택");
    await("행사 선택");
    await("2026 봄 음악회");
    // Choosing another event empties the stored selection.
    assertEquals("", new PortalClient(activity).selection());
  }

  @Test
  public void signOutWipesAtOnceAndThePortalRefusesTheSession() throws Exception {
    openSettings();
    PortalClient.Session session = session();
    // The session is gone locally once login shows; the loop then asks the portal with the old
    // credentials every 50 ms, up to 100 times, because its 401 may come later.
    click("로그아웃");
    await("Google로 로그인");
    assertNull(session());
    int status = 0;
    for (int round = 0; round < 100 && status != 401; round++) {
      Thread.sleep(50);
      HttpURLConnection events = (HttpURLConnection) new URL("http://127.0.0.1:"
          + portal.port() + "/api/device/events").openConnection();
      events.setRequestProperty("Authorization", session.auth());
      status = events.getResponseCode();
    }
    assertEquals(401, status);
  }

  @Test
  public void revokedApprovalOnTheListResetsToLogin() throws Exception {
    signIn();
    // Signing out at the portal behind the app's back revokes the session, so the next list
    // refresh gets the revoked message and the app resets to login.
    assertEquals(200, post("/api/device/signout", "{}", session().auth()));
    click("행사 목록 새로고침");
    await("태블릿 승인이 만료되었거나 취소되었습니다.");
    await("PC에서 승인하기");
    assertNull(session());
  }

  @Test
  public void revokedApprovalOnACheckInResetsToLogin() throws Exception {
    QrPreview preview = scanner("2026 봄 음악회");
    // Here the revoked session is met by the next check-in instead of a list refresh.
    assertEquals(200, post("/api/device/signout", "{}", session().auth()));
    show(preview, token("정하은"));
    await("태블릿 승인이 만료되었거나 취소되었습니다.");
    assertNull(session());
  }

  @Test
  public void backCancelsApprovalClosesSettingsAndBackgroundsTheScanner() throws Exception {
    choose("청년 창업 포럼");
    requestSettings(DialogInterface.BUTTON_NEUTRAL);
    // Back on the pending approval cancels it and returns to the scanner.
    activity.onBackPressed();
    await("QR 스캔 시작");
    String code = requestSettings(DialogInterface.BUTTON_NEUTRAL);
    approve(code);
    poll("다른 행사 선택");
    // Back on settings closes them; back on the scanner moves the task to the background instead
    // of finishing.
    activity.onBackPressed();
    await("QR 스캔 시작");
    activity.onBackPressed();
    assertTrue(shadowOf(activity).isTaskMovedToBack());
  }
}
