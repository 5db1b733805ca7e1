/*
 * Parses one event's settings from a JSON object and rejects it unless it has a well-formed code
 * and a non-empty name. snapshot() writes the same fields back out, so a stored copy can later be
 * parsed by the constructor again. stageLabel() turns the lifecycle string into a Korean status
 * label.
 */
package com.seltelor.eventcheckin;

import org.json.JSONException;
import org.json.JSONObject;

final class EventProfile {
    final String code;
    final String name;
    final String schedule;
    final String venue;
    final String lifecycle;
    final boolean hasPoster;
    final boolean checkinEnabled;

    /**
     * Missing text fields become empty strings and missing flags become false. The code must be an
     * uppercase letter followed by 1 to 15 uppercase letters, digits, underscores or hyphens,
     * which is the same pattern the poster request and check-in tokens use.
     */
    EventProfile(JSONObject o) {
        code = o.optString("code");
        name = o.optString("name");
        schedule = o.optString("schedule");
        venue = o.optString("venue");
        lifecycle = o.optString("lifecycle");
        hasPoster = o.optBoolean("hasPoster", false);
        checkinEnabled = o.optBoolean("checkinEnabled", false);
        if (!code.matches("[A-Z][A-Z0-9_-]{1,15}") || name.isEmpty()) {
          throw new IllegalArgumentException("행사 설정");
        }
    }

    JSONObject snapshot() throws JSONException {
        return new JSONObject()
            .put("code", code)
            .put("name", name)
            .put("schedule", schedule)
            .put("venue", venue)
            .put("lifecycle", lifecycle)
            .put("hasPoster", hasPoster)
            .put("checkinEnabled", checkinEnabled);
    }

    String stageLabel() {
        // Any lifecycle value not listed below, including an empty one, falls through to the
        // default label.
        switch (lifecycle) {
          case "checkin": return "현장 운영 중";
          case "registration_open": return "사전등록 중";
          case "registration_closed": return "사전등록 마감";
          case "preparing": return "준비 중";
          case "completed": return "완료";
          case "cancelled": return "취소";
          default: return "체크인 가능";
        }
    }
}
