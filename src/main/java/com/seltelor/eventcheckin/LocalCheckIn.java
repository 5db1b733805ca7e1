/*
 * Classifies a scanned value against the current event and remembers values accepted locally, so a
 * repeat scan reports DUPLICATE until clear() empties the in-memory set.
 */
package com.seltelor.eventcheckin;

import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class LocalCheckIn {
    private static final Pattern TOKEN =
        Pattern.compile("([A-Z][A-Z0-9_-]{1,15}):[A-Za-z0-9_-]{32}");
    private static final Pattern SAMPLE =
        Pattern.compile("PLAYCHECK-LOCAL:([A-Z][A-Z0-9_-]{1,15})(?::[0-9]+)?");
    private final Set<String> seen = new HashSet<>();

    enum Result { INVALID, OTHER_EVENT, READ, DUPLICATE, SEND }

    Result inspect(String eventCode, String rawValue, boolean offline) {
        Matcher sample = SAMPLE.matcher(rawValue);
        boolean local = sample.matches();
        Matcher production = TOKEN.matcher(rawValue);
        if (!local && !production.matches()) return Result.INVALID;

        Matcher value = local ? sample : production;
        if (!eventCode.equals(value.group(1))) return Result.OTHER_EVENT;
        // Online production tokens are passed on for sending and are not recorded. Sample values,
        // and every value while offline, go through the set: the first scan gives READ and any
        // later scan of the same raw string gives DUPLICATE.
        if (!offline && !local) return Result.SEND;
        return seen.add(rawValue) ? Result.READ : Result.DUPLICATE;
    }

    void clear() {
        seen.clear();
    }
}
