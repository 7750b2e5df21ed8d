/*
 * Checks two AgentRunner rules under Robolectric: how the log tail is trimmed, and how a pending
 * link request expires. Before each test the runner is pointed at this test's application, started
 * in readonly mode and stopped afterward.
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
import java.nio.file.StandardOpenOption;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** AgentRunner's rules, with the stand-in agent running. */
@RunWith(RobolectricTestRunner.class)
public class AgentRunnerTest {

  private final AgentRunner agent = AgentRunner.get();
  private Application app;

  @Before
  public void setUp() throws Exception {
    // Must come before start, because the runner otherwise keeps the context from an earlier test.
    MainActivityTest.fresh();
    app = RuntimeEnvironment.getApplication();
    agent.start(app, "readonly");
    RunApp.settle();
  }

  @After
  public void tearDown() {
    agent.stop();
  }

  @Test
  public void logTailKeepsTheLastLinesWithoutTimesOrBanners() throws Exception {
    // The banner line must not appear in any tail.
    StringBuilder lines = new StringBuilder("[MCP Desk] banner\n");
    for (int i = 0; i < 60; i++) {
      // Each line starts with a timestamp that the tail strips, leaving "WARN line i".
      lines.append("2026-12-16T10:00:00.5Z WARN line ").append(i).append('\n');
    }
    // A line that holds only a partial time-like token is kept unchanged.
    lines.append("plain 2026Z INFO kept as it is\n");
    Files.write(
        new File(app.getFilesDir(), "agent.log").toPath(),
        lines.toString().getBytes(StandardCharsets.UTF_8),
        StandardOpenOption.APPEND);
    RunApp.settle();
    String[] tail = agent.logTail(50).split("\n");
    assertEquals(50, tail.length);
    assertEquals("WARN line 11", tail[0]);
    assertEquals("plain 2026Z INFO kept as it is", tail[49]);
    assertFalse(agent.logTail(200).contains("[MCP Desk]"));
  }

  @Test
  public void expiredLinkRequestIsDropped() throws Exception {
    File f = new File(app.getFilesDir(), "agent/link/state.json");
    f.getParentFile().mkdirs();
    // expires_in is 60 seconds, counted from the file's modification time.
    Files.write(
        f.toPath(),
        "{\"link\":{\"pending\":{\"account\":\"bob\",\"expires_in\":60}}}"
            .getBytes(StandardCharsets.UTF_8));
    assertTrue(agent.linkState().pending != null);
    // Backdating by 61 s puts the expiry one second in the past, so the request is dropped and the
    // state is neither linked nor unknown.
    f.setLastModified(System.currentTimeMillis() - 61_000);
    AgentRunner.LinkState l = agent.linkState();
    assertNull(l.pending);
    assertFalse(l.linked || l.unknown);
  }
}
