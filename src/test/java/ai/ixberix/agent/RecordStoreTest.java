/*
 * Unit checks of RecordStore's static helpers under Robolectric: turning audit-log lines into
 * entries, classifying tools, summarizing arguments, pairing key frames with input calls, the
 * exclusive cutoff, prune bounds, and reading only the tail of a long log. Helpers write audit
 * lines and frame files at times relative to base.
 */
package ai.ixberix.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** RecordStore's rules: what is shown of the audit log, frames, cutoff and storage bounds. */
@RunWith(RobolectricTestRunner.class)
public class RecordStoreTest {

  private final Application app = RuntimeEnvironment.getApplication();
  /**
   * One hour back, so entries are in the past yet well within the frame age limit.
   */
  private final long base = System.currentTimeMillis() - 3_600_000;

  private static String call(long ms, String tool) {
    return "{\"event\":\"tool_call\",\"ts\":\"" + Instant.ofEpochMilli(ms) + "\",\"tool\":\""
        + tool + "\"}\n";
  }

  private void audit(String text) throws Exception {
    File f = RecordStore.auditLog(app);
    f.getParentFile().mkdirs();
    Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
  }

  /**
   * newFrameFile names the file from the time and kind; the content is a single byte.
   */
  private File frame(long ms) throws Exception {
    File f = RecordStore.newFrameFile(app, ms, "tap");
    Files.write(f.toPath(), new byte[] {1});
    return f;
  }

  @Test
  public void eachEventTypeAndSkippedLines() {
    RecordStore.Entry ok = RecordStore.parse("{\"event\":\"tool_call\",\"ts\":\"2026-01-01T10:00:00+02:00\","
        + "\"tool\":\"read_file\",\"args\":{\"path\":\"/sdcard/a.txt\"},\"ip\":\"::1\"}");
    // The +02:00 offset is applied, so 10:00 local becomes 08:00 UTC in epoch milliseconds.
    assertEquals(Instant.parse("2026-01-01T08:00:00Z").toEpochMilli(), ok.time);
    assertEquals("Read /sdcard/a.txt", ok.summary);
    assertEquals("OK", RecordStore.resultWord(ok));
    // With no client field, this entry (which carries an ip) gets the local-link label.
    assertEquals("this phone / desk link", ok.client);
    RecordStore.Entry failed = RecordStore.parse("{\"event\":\"tool_call\",\"ts\":\"2026-01-01T10:00:00Z\","
        + "\"tool\":\"write_file\",\"ok\":false,\"error\":\"disk full\",\"client\":\"Claude\"}");
    assertEquals("Did not work", RecordStore.resultWord(failed));
    assertEquals("disk full", failed.detail);
    RecordStore.Entry denied = RecordStore.parse("{\"event\":\"tool_denied\",\"ts\":\"2026-01-01T10:00:00Z\","
        + "\"tool\":\"run_command\",\"reason\":\"tool_filter\"}");
    assertEquals("Refused", RecordStore.resultWord(denied));
    // The tool_filter reason is turned into a sentence in detail.
    assertEquals("This tool is switched off on this phone.", denied.detail);
    RecordStore.Entry session = RecordStore.parse("{\"event\":\"screen_session\",\"ts\":\"2026-01-01T10:00:00Z\","
        + "\"action\":\"request_expired\",\"level\":\"control\",\"client\":\"x\",\"caller\":\"Claude\"}");
    assertEquals("A request to see and control the screen ran out unanswered", session.summary);
    assertEquals("refused", session.result);
    // For screen sessions the client comes from caller, not from the client field.
    assertEquals("Claude", session.client);
    // Null for an event that is not recorded, for a missing timestamp, and for text that is not
    // JSON.
    assertNull(RecordStore.parse("{\"event\":\"agent_start\",\"ts\":\"2026-01-01T10:00:00Z\"}"));
    assertNull(RecordStore.parse("{\"event\":\"tool_call\",\"tool\":\"read_file\"}"));
    assertNull(RecordStore.parse("not json"));
  }

  @Test
  public void kindOfChecksNamesBeforeSubstrings() {
    // Exact names win over substrings: download_link is "link", download_file is "files", and
    // browser_file_upload stays "browser".
    assertEquals("link", RecordStore.kindOf("download_link"));
    assertEquals("files", RecordStore.kindOf("download_file"));
    assertEquals("browser", RecordStore.kindOf("browser_file_upload"));
    assertEquals("screen", RecordStore.kindOf("mouse_click"));
    assertEquals("other", RecordStore.kindOf("desk_info"));
  }

  @Test
  public void typedTextAndSingleKeysAreNeverSpelledOut() throws Exception {
    assertEquals("Typed 6 characters",
        RecordStore.summarize("type_text", new JSONObject("{\"text\":\"secret\"}")));
    assertEquals("Typed 12 characters",
        RecordStore.summarize("browser_type", new JSONObject("{\"text\":\"pa... [12 characters\"}")));
    // A single key is hidden as "a key", with the repeat count appended.
    assertEquals("Pressed a key x3",
        RecordStore.summarize("press_keys", new JSONObject("{\"keys\":\"q\",\"repeat\":3}")));
    // A combination keeps its modifiers but hides the final key.
    assertEquals("Pressed ctrl+shift+a key",
        RecordStore.summarize("press_keys", new JSONObject("{\"keys\":\"ctrl+shift+v\"}")));
    // A named key such as Enter is shown as it is.
    assertEquals("Pressed Enter",
        RecordStore.summarize("press_keys", new JSONObject("{\"keys\":\"Enter\"}")));
  }

  @Test
  public void framesMatchInputCallsInsideTheWindowOncePerCall() throws Exception {
    // Five clicks 100 s apart, then a screenshot, which is not an input call.
    long[] calls = {base, base + 100_000, base + 200_000, base + 300_000, base + 400_000};
    StringBuilder log = new StringBuilder();
    for (long c : calls) {
      log.append(call(c, "mouse_click"));
    }
    log.append(call(base + 500_000, "screenshot"));
    audit(log.toString());
    // The window runs from 4000 ms before a call to 500 ms after it: +500 and -4000 are claimed,
    // while +501 and -4001 fall outside.
    File early = frame(calls[0] + 500);
    File late = frame(calls[1] - 4000);
    frame(calls[2] + 501);
    frame(calls[3] - 4001);
    // Call 4 has frames at -100 and +100 but claims only the one at -100; the +100 frame is left
    // over.
    File first = frame(calls[4] - 100);
    frame(calls[4] + 100);
    frame(base + 500_000);

    List<File> claimed = new ArrayList<>();
    int orphans = 0;
    for (RecordStore.Entry e : RecordStore.load(app, 0)) {
      if (e.frameOnly) {
        orphans++;
      } else if (e.keyframe != null) {
        claimed.add(e.keyframe);
      }
    }
    // Newest first, by call: call 4, call 1, call 0.
    assertEquals(Arrays.asList(first, late, early), claimed);
    // Left over: calls[2]+501, calls[3]-4001, calls[4]+100 and the frame at the screenshot.
    assertEquals(4, orphans);
  }

  @Test
  public void cutoffIsExclusive() throws Exception {
    audit(call(base, "screenshot") + call(base + 1, "screen_info"));
    frame(base);
    // The entry and the frame at exactly base are excluded, leaving only base + 1.
    List<RecordStore.Entry> shown = RecordStore.load(app, base);
    assertEquals(1, shown.size());
    assertEquals("Checked the screen size", shown.get(0).summary);
  }

  @Test
  public void pruneBoundsFramesByCountAndAgeAndOldTempFiles() throws Exception {
    long now = System.currentTimeMillis();
    // This makes MAX_FRAMES + 1 recent frames, so the count bound removes the oldest; the week-old
    // one goes by age.
    File oldest = frame(now - 300_000);
    for (int i = 1; i <= RecordStore.MAX_FRAMES; i++) {
      frame(now - 300_000 + i);
    }
    File week = frame(now - RecordStore.MAX_AGE_MS - 60_000);
    File oldTmp = new File(RecordStore.dir(app), "kf.tmp");
    oldTmp.createNewFile();
    // 61 s old is past the temp-file limit; the temp file just created stays.
    oldTmp.setLastModified(now - 61_000);
    File newTmp = new File(RecordStore.dir(app), "kf2.tmp");
    newTmp.createNewFile();
    RecordStore.prune(app);
    assertFalse(oldest.exists() || week.exists() || oldTmp.exists());
    assertTrue(newTmp.exists());
    assertEquals(RecordStore.MAX_FRAMES, RecordStore.frames(app).size());
  }

  @Test
  public void longLogDropsItsPartialFirstLine() throws Exception {
    // The 2,000,000-byte tail starts exactly at a whole entry inside the first line.
    String cut = call(base, "screenshot");
    String last = call(base + 1, "screen_info");
    // The total is 2,000,001 characters, so the 2,000,000-byte tail starts right after the leading
    // "x".
    char[] pad = new char[2_000_000 - cut.length() - last.length() - 1];
    Arrays.fill(pad, 'x');
    audit("x" + cut + new String(pad) + "\n" + last);
    List<RecordStore.Entry> shown = RecordStore.load(app, 0);
    // The tail's first line, cut plus padding, is dropped as partial, so only the last entry is
    // shown.
    assertEquals(1, shown.size());
    assertEquals("Checked the screen size", shown.get(0).summary);
  }
}
