/*
 * Drives MainActivity through Robolectric's lifecycle with native libraries taken from the stubs
 * folder. Each test taps views by label and reads the screen as text built by RunApp.screen.
 * Before each test, fresh() points the shared runner and the report provider at the new
 * application. tearDown destroys the activity and stops the agent. Files the agent would write,
 * such as link and screen state, the audit log and key frames, are created directly in the files
 * folder to drive each case.
 */
package ai.ixberix.agent;

import static ai.ixberix.agent.RunApp.screen;
import static ai.ixberix.agent.RunApp.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

/** Each job of the app, through MainActivity as Android runs it, with the stand-in agent. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

  private Application app;
  private ActivityController<MainActivity> controller;
  private Activity activity;

  @Before
  public void setUp() throws Exception {
    fresh();
    app = RuntimeEnvironment.getApplication();
  }

  @After
  public void tearDown() {
    if (controller != null) {
      // Destroying the activity first removes its listener and tick before the agent stops.
      controller.pause().stop().destroy();
    }
    // The runner is shared across tests, so it is stopped even when a test never started the
    // activity.
    AgentRunner.get().stop();
  }

  /**
   * AgentRunner keeps the first context for the whole process; each test's app is new, so the
   * runner is pointed at it again as if the process had just started.
   */
  static void fresh() throws Exception {
    // The field name must match AgentRunner's private field, or every test fails here with
    // NoSuchFieldException.
    java.lang.reflect.Field dataDir = AgentRunner.class.getDeclaredField("dataDir");
    dataDir.setAccessible(true);
    dataDir.set(AgentRunner.get(), null);
    // Passing null copies no files; it still sets the native library folder and registers the
    // report provider.
    RunApp.install(null);
  }

  private void start() {
    // setup() runs create, start and resume and makes the activity visible.
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    activity = controller.get();
  }

  /** The screen after the once-a-second redraw. */
  private String redrawn() {
    // Idling the main looper for one second lets the tick run refresh once.
    shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
    return screen(activity);
  }

  private File file(String name, String text) throws Exception {
    File f = new File(app.getFilesDir(), name);
    f.getParentFile().mkdirs();
    Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
    return f;
  }

  @Test
  public void accessOnShowsTheAgentThenOffStopsIt() throws Exception {
    start();
    // Ticked before access is switched on, so the agent starts in full mode.
    tap(activity, "Allow changes");
    tap(activity, "AI access");
    String on = screen(activity);
    assertTrue(on, on.contains("[x] AI access") && on.contains("mode full"));
    Matcher desk = Pattern.compile("Desk code: (\\d{3} \\d{3} \\d{3})").matcher(on);
    assertTrue(on, desk.find());
    assertTrue(on, on.contains("Tunnel: local"));
    // The log shows the code's shape only.
    assertTrue(on, on.contains("Desk code: ··· ··· ···"));
    // split with limit -1 keeps trailing empties, so parts minus one counts the occurrences: the
    // full code appears exactly once, and the log shows only dots.
    assertEquals(1, on.split(desk.group(1), -1).length - 1);
    String otp = new String(Files.readAllBytes(new File(app.getFilesDir(), "agent/otp.json").toPath()));
    assertTrue(on, on.contains("One-time code: " + otp.replaceAll("\\D", "")));

    tap(activity, "AI access");
    String off = screen(activity);
    // Order matters: the switch is off, "Allow changes" keeps its tick and the status reads "Off".
    assertTrue(off, off.contains("[ ] AI access\n[x] Allow changes\nOff\n"));
    assertTrue(off, off.contains("Agent stopped.\nAgent status"));
    assertFalse(off, off.contains("One-time code"));
  }

  @Test
  public void linkStateInItsForms() throws Exception {
    start();
    tap(activity, "AI access");
    assertTrue(screen(activity).contains("mode readonly\n"));
    assertTrue(screen(activity).contains("Link: not linked"));
    file("agent/link/state.json", "{\"link\":{\"linked\":true,\"owner\":\"ann@example.com\"}}");
    assertTrue(redrawn().contains("Link: linked to ann@example.com"));
    file(
        "agent/link/state.json",
        "{\"link\":{\"linked\":false,\"owner\":null,\"pending\":{\"account\":\"bob@example.com\","
            + "\"client\":\"Claude\",\"request_id\":\"r1\",\"expires_in\":120}}}");
    // With expires_in at 120 and a second of idling, the time left reads "1:5x", so only that
    // prefix is checked.
    assertTrue(redrawn().contains("Link: request from bob@example.com (Claude), 1:5"));
    // Truncated JSON makes the link state unreadable.
    file("agent/link/state.json", "{\"link\":");
    assertTrue(redrawn().contains("Link: could not be read"));
  }

  @Test
  public void screenStateShownUntilItExpires() throws Exception {
    start();
    tap(activity, "AI access");
    File f =
        file(
            "agent/screen/state.json",
            "{\"state\":\"active\",\"caller\":\"Claude\",\"level\":\"control\","
                + "\"mode\":\"control\",\"expires_in_secs\":300}");
    // 300 seconds less the elapsed time reads "4:5x".
    assertTrue(redrawn().contains("Screen: active by Claude, level control, 4:5"));
    // Backdating by 301 s puts the expiry in the past; the screen turns idle, and the mode is
    // still shown.
    f.setLastModified(System.currentTimeMillis() - 301_000);
    assertTrue(redrawn().contains("Screen: idle, mode control"));
  }

  @Test
  public void agentStatusShowsTheAgentsAnswer() throws Exception {
    start();
    tap(activity, "Agent status");
    // Without a started agent, the CLI answer sits directly below the button.
    assertTrue(screen(activity).contains("Agent status\nAgent is not running.\n"));
  }

  @Test
  public void leftoverAgentIsReapedAtStart() throws Exception {
    // A real process runs from the stubs library before the activity exists; onCreate's
    // reapOrphans must kill it, and finally destroys it either way.
    Process leftover =
        new ProcessBuilder(
                new File("stubs/libmcpdeskagent.so").getAbsolutePath(),
                "--data-dir", new File(app.getCacheDir(), "leftover").getPath(),
                "--mode", "full")
            .start();
    try {
      start();
      RunApp.settle();
      assertTrue(ShadowProcess.wasKilled((int) leftover.pid()));
    } finally {
      leftover.destroy();
    }
  }

  private static String ts(long ms) {
    // Gives the instant in UTC with "+00:00" in place of "Z", an offset form the parser accepts.
    return Instant.ofEpochMilli(ms).toString().replace("Z", "+00:00");
  }

  /** A tool call, a refusal and a screen session, one frame taken by the call, one left over. */
  private long history() throws Exception {
    // One minute ago, so every entry and frame lies in the past and within age limits.
    long now = System.currentTimeMillis() - 60_000;
    file(
        "agent/audit.log",
        "{\"event\":\"screen_session\",\"ts\":\"" + ts(now) + "\",\"action\":\"approved\","
            + "\"level\":\"view\",\"minutes\":5,\"caller\":\"Claude\"}\n"
            + "{\"event\":\"tool_call\",\"ts\":\"" + ts(now + 1000) + "\",\"tool\":\"mouse_click\","
            + "\"args\":{\"x\":120,\"y\":300},\"client\":\"Claude Desktop\"}\n"
            + "{\"event\":\"tool_denied\",\"ts\":\"" + ts(now + 2000) + "\",\"tool\":\"run_command\","
            + "\"args\":{\"command\":\"reboot\"},\"reason\":\"mode_or_unknown\"}\n");
    // The frame 100 ms before the tap at now + 1000 is claimed by it; the one at now + 30000
    // matches no input call and becomes its own "screen changed" row.
    file("record/kf_" + (now + 900) + "_tap.jpg", "frame");
    file("record/kf_" + (now + 30_000) + "_screen.jpg", "frame");
    return now;
  }

  @Test
  public void rowsShowWhatTheAiDidNewestFirst() throws Exception {
    history();
    start();
    String s = screen(activity);
    int changed = s.indexOf("The screen changed after an AI action\nscreen changed\nOK\n(picture)\n");
    int refused =
        s.indexOf(
            "Ran a command: reboot\nrun command · this phone / desk link\nRefused\n"
                + "Not allowed in the current access level.\n");
    int tapped = s.indexOf("Tapped (120, 300)\nmouse click · Claude Desktop\nOK\n(picture)\n");
    int session = s.indexOf("You allowed an AI to see the screen for 5 min\nscreen session · Claude\nOK\n");
    // Newest first: screen changed (+30 s), refused (+2 s), tapped (+1 s), session (+0). A row
    // with no client field shows the "this phone / desk link" label.
    assertTrue(s, 0 < changed && changed < refused && refused < tapped && tapped < session);
  }

  @Test
  public void clearLeavesOnlyLaterSteps() throws Exception {
    history();
    start();
    tap(activity, "Clear");
    assertTrue(screen(activity).contains("No steps recorded."));
    // Clearing deletes every frame file as well as hiding the rows.
    assertEquals(0, new File(app.getFilesDir(), "record").list().length);
    Files.write(
        new File(app.getFilesDir(), "agent/audit.log").toPath(),
        ("{\"event\":\"tool_call\",\"ts\":\"" + ts(System.currentTimeMillis() + 1000)
                + "\",\"tool\":\"screenshot\"}\n").getBytes(StandardCharsets.UTF_8),
        java.nio.file.StandardOpenOption.APPEND);
    // Resuming runs showRows again.
    controller.pause().resume();
    String s = screen(activity);
    assertTrue(s, s.contains("Took a screenshot") && !s.contains("Tapped"));
  }

  @Test
  public void shareReportSendsTheReportThroughTheProvider() throws Exception {
    history();
    start();
    tap(activity, "Share report");
    Intent chooser = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals("text/html", send.getType());
    // The receiving app needs the read grant to open the content URI.
    assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
    assertEquals("text/html", app.getContentResolver().getType(stream));
    try (InputStream in = app.getContentResolver().openInputStream(stream)) {
      String report = new String(in.readAllBytes(), StandardCharsets.UTF_8);
      // The report holds the tap's summary and embeds its frame as a base64 data URI.
      assertTrue(report.contains("Tapped (120, 300)") && report.contains("data:image/jpeg;base64,"));
    }
  }

  @Test
  public void shareReportShowsWhyItFailed() throws Exception {
    start();
    // A file where the reports folder should be.
    new File(app.getCacheDir(), "reports").createNewFile();
    tap(activity, "Share report");
    assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Could not write the report: "));
    assertEquals(null, shadowOf(activity).getNextStartedActivity());
  }

  @Test
  public void keyFramesSwitchIsKept() throws Exception {
    start();
    assertTrue(screen(activity).contains("[ ] Keep key frames"));
    tap(activity, "Keep key frames");
    // The preference is written by the tap itself, not on leaving the screen.
    assertTrue(RecordStore.keyframesOn(app));
    controller.pause().stop().destroy();
    // A new activity reads the switch back from preferences in onResume.
    start();
    assertTrue(screen(activity).contains("[x] Keep key frames"));
  }
}
