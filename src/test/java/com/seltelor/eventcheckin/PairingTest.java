/*
 * Checks the two ways of starting a pairing, how the session is stored, how the approval page is
 * opened, and how the pending screen reacts to approval, to an unknown code and to a new login.
 * Each test launches the activity against the sample portal. Approval is given by posting to the
 * portal the way the administrator's page would. The approval poll is advanced with poll(), which
 * moves the looper clock a second per round.
 */
package com.seltelor.eventcheckin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import org.junit.Test;

/** Jobs 1 and 2: pairing the tablet and waiting for the administrator's approval. */
public class PairingTest extends Harness {
  @Test
  public void googleLoginPairsSavesEncryptedAndOpensTheApprovalPage() throws Exception {
    launch();
    click("Google로 로그인");
    await("태블릿 연결 번호");
    PortalClient.Session session = session();
    assertFalse(session.approved);
    await(session.code);
    String stored = activity.getSharedPreferences("playcheck_portal", Context.MODE_PRIVATE)
        .getString("session", "");
    // The stored preference value must not show the code in plain text, since the session is kept
    // encrypted.
    assertFalse(stored.contains(session.code));
    // A second activity reads the same session back through the keystore.
    assertEquals(session.code, new PortalClient(launch()).session().code);
    // Google login also starts an activity that views the portal's approval page for that code.
    Intent page = shadowOf(activity.getApplication()).getNextStartedActivity();
    assertEquals("https://playcheck-admin.example/?pair=" + session.code,
        page.getDataString());
    String admin = adminPage(session.code);
    // The page for a device pairing speaks of connecting the tablet and not of settings approval.
    assertTrue(admin, admin.contains("태블릿 연결") && !admin.contains("설정 승인"));
  }

  @Test
  public void pcPairingShowsTheCodeOnly() throws Exception {
    String code = pairOnPc();
    await(code);
    await("번호는 발급 후 10분 동안 사용할 수 있습니다.");
    // PC pairing only shows the code, so no activity is started.
    assertNull(shadowOf(activity.getApplication()).getNextStartedActivity());
  }

  @Test
  public void unreachablePortalLeavesTheLoginScreenWithItsMessage() throws Exception {
    // With the portal down, starting the pairing fails, the login screen stays and no session is
    // stored.
    stopPortal();
    launch();
    click("PC에서 승인하기");
    await("관리자 로그인 연결을 시작하지 못했습니다.");
    await("Google로 로그인");
    assertNull(session());
  }

  @Test
  public void pendingScreenOpensTheApprovalPageBothWays() throws Exception {
    String code = pairOnPc();
    click("관리자 연결 승인 열기");
    // The first button opens the page directly; the second wraps the same view intent in a
    // chooser.
    Intent direct = shadowOf(activity.getApplication()).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, direct.getAction());
    assertTrue(direct.getDataString().endsWith("?pair=" + code));
    click("다른 브라우저에서 열기");
    Intent chooser = shadowOf(activity.getApplication()).getNextStartedActivity();
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    Intent chosen = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    assertTrue(chosen.getDataString().endsWith("?pair=" + code));
  }

  @Test
  public void approvalFoundByTheCheckOrThePollLoadsTheEvents() throws Exception {
    String code = pairOnPc();
    // A check made before approval leaves the pending screen in place; after approve the poll
    // finds the approval without another click.
    click("승인 상태 확인");
    later(100);
    await("태블릿 연결 번호");
    approve(code);
    // The poll asks again 4 s after the last answer.
    poll("행사 선택");
    await("2026 봄 음악회");
    assertTrue(session().approved);
  }

  @Test
  public void unknownCodeReturnsToLoginWithItsMessage() throws Exception {
    pairOnPc();
    // Restarting the portal from the same file forgets the issued code, so the next check is
    // answered as unknown and the session is cleared.
    startPortal(SAMPLE);
    click("승인 상태 확인");
    poll("연결 번호가 만료되었거나 유효하지 않습니다.");
    await("PC에서 승인하기");
    assertNull(session());
  }

  @Test
  public void loginAgainDiscardsThePairing() throws Exception {
    String code = pairOnPc();
    // The button is ignored while the first poll is in flight.
    for (int round = 0; round < 100 && session() != null; round++) {
      click("다시 로그인");
      Thread.sleep(25);
    }
    await("Google로 로그인");
    assertNull(session());
    // The portal still accepts approval of the discarded code, but eight seconds of polling time
    // must not bring the app back from the login screen.
    assertEquals(200, approve(code));
    later(8000);
    await("Google로 로그인");
  }
}
