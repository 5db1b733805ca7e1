/*
 * Exercises the scanner screen end to end: the camera permission request and refusal, starting and
 * stopping the front camera with its five-minute cut-off, decoding only the guide square, and the
 * verdicts shown for each kind of QR value. Frames are synthetic: Harness.show draws a QR into a
 * white preview buffer and hands it to the shadow camera's preview callback. The preview surface
 * is reported by calling onSurfaceTextureAvailable directly. Verdicts come from the device or from
 * the sample portal, depending on whether the chosen event has check-in on.
 */
package com.seltelor.eventcheckin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.media.ToneGenerator;
import android.provider.Settings;

import org.junit.Test;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToneGenerator;
import org.robolectric.util.ReflectionHelpers;

/** Jobs 5 and 6: scanning with the front camera and judging what it reads. */
public class ScannerTest extends Harness {
  @Test
  public void cameraPermissionIsAskedThenSentToAppSettingsAfterRefusal() throws Exception {
    // Permission has not been granted here, so pressing start asks for the camera, with request
    // code 51.
    choose("청년 창업 포럼");
    click("QR 스캔 시작");
    await("카메라 권한 필요");
    assertEquals(51, shadowOf(activity).getLastRequestedPermission().requestCode);
    // After a replayed refusal the next press opens this app's details page in system settings
    // instead of asking again.
    activity.onRequestPermissionsResult(51, new String[] { Manifest.permission.CAMERA },
        new int[] { PackageManager.PERMISSION_DENIED });
    click("카메라 권한 허용");
    Intent settings = shadowOf(activity.getApplication()).getNextStartedActivity();
    assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
    assertEquals("package:com.seltelor.eventcheckin", settings.getDataString());
  }

  @Test
  public void grantedCameraScansUntilStoppedOrTheFiveMinuteLimit() throws Exception {
    QrPreview preview = scanner("청년 창업 포럼");
    // The preview's private camera field is read so that its previewing and released states can be
    // checked through the shadow.
    Camera camera = ReflectionHelpers.getField(preview, "camera");
    assertTrue(shadowOf(camera).isPreviewing());
    await("화면의 가이드 안에 QR을 맞춰 주세요.");
    click("스캔 중지");
    await("QR 스캔 시작");
    assertTrue(shadowOf(camera).isReleased());
    click("QR 스캔 시작");
    // After the restart the surface is reported again by hand.
    preview.onSurfaceTextureAvailable(null, preview.getWidth(), preview.getHeight());
    await("스캔 중지");
    // Moving the looper clock on five minutes reaches the scan time limit.
    later(5 * 60 * 1000);
    await("카메라가 꺼졌습니다");
    await("카메라 다시 켜기");
  }

  @Test
  public void missingFrontCameraIsReported() throws Exception {
    // Only a back camera is registered, so opening the front one fails with its message.
    Camera.CameraInfo back = new Camera.CameraInfo();
    back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
    ShadowCamera.addCameraInfo(1, back);
    // activity is null until a launch, and the permission is granted on its application before
    // choose launches again.
    launch();
    shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    choose("청년 창업 포럼");
    click("QR 스캔 시작");
    QrPreview preview = (QrPreview) first(view -> view instanceof QrPreview);
    preview.onSurfaceTextureAvailable(null, preview.getWidth(), preview.getHeight());
    await("전면 카메라를 사용할 수 없습니다");
  }

  @Test
  public void onlyTheGuideSquareIsDecoded() throws Exception {
    QrPreview preview = scanner("연말 후원의 밤");
    // A code at the frame's edge lies outside the decoded square and is not read.
    show(preview, "PLAYCHECK-LOCAL:GALA26", 0);
    // Both the looper and the wall clock are advanced so that any decode of the edge frame would
    // have had time to show.
    later(300);
    Thread.sleep(1500);
    later(10);
    assertFalse(screen().contains("QR 판독 완료"));
    // The same value centred in the frame is read.
    show(preview, "PLAYCHECK-LOCAL:GALA26");
    await("QR 판독 완료");
  }

  @Test
  public void deviceJudgesSamplesOtherEventsAndForeignCodes() throws Exception {
    QrPreview preview = scanner("연말 후원의 밤");
    // This event's prompt says nothing is sent, so every verdict here comes from the device.
    await("가이드 안에 개인 입장 QR을 맞춰 주세요. 기록 전송 없음");
    show(preview, "PLAYCHECK-LOCAL:GALA26:7");
    await("QR 판독 완료");
    // The second showing is a duplicate because the device remembers the raw sample value.
    show(preview, "PLAYCHECK-LOCAL:GALA26:7");
    await("이미 확인한 QR입니다");
    // A sample attendee of another event is reported as such, and a web address is not taken as an
    // entry QR.
    show(preview, token("박지훈"));
    await("다른 행사 QR입니다");
    show(preview, "https://example.com/ticket");
    await("개인 입장 QR을 보여주세요");
    // Check-in is off here, so even a real token is judged on the device.
    show(preview, token("최유나"));
    await("QR 판독 완료");
    // At least one verdict must have played the negative tone.
    assertTrue(ShadowToneGenerator.getPlayedTones().stream()
        .anyMatch(tone -> tone.type() == ToneGenerator.TONE_PROP_NACK));
  }

  @Test
  public void portalAcceptsThenReportsDuplicateThenThePromptReturns() throws Exception {
    QrPreview preview = scanner("2026 봄 음악회");
    // The portal accepts this sample attendee and the screen shows the name after the success
    // title.
    show(preview, token("김민지"));
    assertTrue(await("입장 확인 완료") != null);
    await("김민지 · ");
    // After 1.5 s of looper time the result gives way to the prompt again.
    later(1500);
    await("QR을 보여주세요");
    // The same token again is refused by the portal as already checked in; at least one accept
    // tone must have played.
    show(preview, token("김민지"));
    await("이미 체크인했습니다");
    assertTrue(ShadowToneGenerator.getPlayedTones().stream()
        .anyMatch(tone -> tone.type() == ToneGenerator.TONE_PROP_ACK));
  }

  @Test
  public void portalRefusalShowsItsMessageAndFailureAsksToCheckTheConnection()
      throws Exception {
    QrPreview preview = scanner("2026 봄 음악회");
    // A well-formed token the portal does not know gets the refusal title and the portal's
    // message.
    show(preview, "SPRING26:AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA");
    await("입장을 확인해 주세요");
    await("등록되지 않은 입장 QR입니다.");
    // With the portal gone the check-in cannot be confirmed, so the screen asks to check the
    // connection and the session stays approved.
    stopPortal();
    show(preview, token("이서준"));
    await("연결 확인 필요");
    assertTrue(session().approved);
  }
}
