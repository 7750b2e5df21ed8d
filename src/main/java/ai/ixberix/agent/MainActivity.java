/*
 * Builds one scrolling screen in code. The screen switches the agent on and off, shows its live
 * state and log, and lists the recorded steps with a way to share them as a report. Agent work
 * goes through AgentRunner.submit. Runner change callbacks and a one-second timer both lead to
 * refresh, which reads the runner's getters and rewrites the status, state and log views. The
 * listener and timer are tied to onStart and onStop, so nothing redraws while the screen is
 * hidden. The rows are rebuilt from RecordStore on each resume and after Clear, and the report is
 * made from exactly those rows.
 */
package ai.ixberix.agent;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The app's start: AI access and the agent's state, then "What your AI did". Views are built in
 * code; every agent call goes through the runner's worker, never the main thread.
 */
public final class MainActivity extends Activity implements AgentRunner.Listener {

  private final AgentRunner agent = AgentRunner.get();
  /**
   * Bound to the main looper, so runnables posted from the worker or the log tail run on the UI
   * thread, where views may be touched.
   */
  private final Handler main = new Handler(Looper.getMainLooper());
  /** Redraws the state once a second while the screen is shown, so uptime and time left move. */
  private final Runnable tick =
      new Runnable() {
        @Override
        public void run() {
          refresh();
          // Reposts itself every 1000 ms; the loop ends only when onStop removes it.
          main.postDelayed(this, 1000);
        }
      };

  private LinearLayout root;
  private Switch access;
  private CheckBox allowChanges;
  private TextView status;
  private TextView state;
  private TextView log;
  private TextView cliAnswer;
  private Switch keyframes;
  private LinearLayout rows;
  /** The rows on screen, which the report is made of. */
  private List<RecordStore.Entry> shown = new ArrayList<>();

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The application context is passed so the runner does not hold this activity; reapOrphans
    // runs on every creation, and a test shows it kills an agent process left running from before.
    agent.init(getApplicationContext());
    agent.reapOrphans();

    root = new LinearLayout(this);
    root.setOrientation(LinearLayout.VERTICAL);
    access = new Switch(this);
    access.setText("AI access");
    // A click listener rather than a checked-change listener, so the setChecked call in refresh
    // never triggers toggleAccess again.
    access.setOnClickListener(v -> toggleAccess());
    root.addView(access);
    // Read only when access is switched on; ticking it later does not change the mode of an agent
    // that is already running.
    allowChanges = new CheckBox(this);
    allowChanges.setText("Allow changes");
    root.addView(allowChanges);
    // Each text() and button() call appends to root, so the call order is the on-screen order,
    // which the tests' screen text comparisons depend on.
    status = text("");
    state = text("");
    log = text("");
    button("Agent status", v -> agentStatus());
    cliAnswer = text("");

    text("What your AI did");
    keyframes = new Switch(this);
    keyframes.setText("Keep key frames");
    // Stored in the "ixberix" preferences under RecordStore.PREF_KEYFRAMES; onResume reads it back
    // through RecordStore.keyframesOn.
    keyframes.setOnClickListener(
        v ->
            getSharedPreferences("ixberix", Context.MODE_PRIVATE)
                .edit()
                .putBoolean(RecordStore.PREF_KEYFRAMES, keyframes.isChecked())
                .apply());
    root.addView(keyframes);
    button(
        "Clear",
        v -> {
          // Clearing sets the cutoff that clearedBefore returns, so showRows then lists only later
          // steps.
          RecordStore.clear(this);
          showRows();
        });
    button("Share report", v -> shareReport());
    rows = new LinearLayout(this);
    rows.setOrientation(LinearLayout.VERTICAL);
    root.addView(rows);

    ScrollView scroll = new ScrollView(this);
    scroll.addView(root);
    setContentView(scroll);
  }

  @Override
  protected void onStart() {
    super.onStart();
    // Paired with removeListener in onStop, so the runner never calls back into a stopped screen.
    agent.addListener(this);
    // The first refresh runs on the next loop pass, and each later one a second after the last.
    main.post(tick);
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Rows are reloaded on every resume, so steps logged while the screen was paused appear when
    // it returns.
    keyframes.setChecked(RecordStore.keyframesOn(this));
    showRows();
  }

  @Override
  protected void onStop() {
    agent.removeListener(this);
    main.removeCallbacks(tick);
    super.onStop();
  }

  /** Called on the worker or the log tail, so the redraw is posted to the main thread. */
  @Override
  public void onChange() {
    // Views may only be changed on the main thread.
    main.post(this::refresh);
  }

  private void toggleAccess() {
    Context app = getApplicationContext();
    // CompoundButton toggles before it calls the click listener, so this already reads the
    // switch's new position.
    if (access.isChecked()) {
      String mode = allowChanges.isChecked() ? "full" : "readonly";
      // The context and mode are taken on the main thread before submitting, so the worker lambda
      // reads no views.
      agent.submit(() -> agent.start(app, mode));
    } else {
      agent.submit(agent::stop);
    }
    // Redraws at once so the switch can show the runner's busy state; onChange redraws again when
    // the work ends.
    refresh();
  }

  private void agentStatus() {
    agent.submit(
        () -> {
          // Runs on the worker; only setting the text is posted back to the main thread.
          String answer = agent.runCli("status");
          main.post(() -> cliAnswer.setText(answer));
        });
  }

  private void refresh() {
    boolean busy = agent.isBusy();
    boolean on = agent.isRunning();
    // The switch follows the runner's real state, so a start that fails flips it back off on the
    // next redraw.
    access.setChecked(on);
    access.setEnabled(!busy);
    status.setText(
        busy
            ? "Working…"
            : on ? "On for " + minSec(agent.uptimeMs()) + ", mode " + agent.mode() : "Off");

    StringBuilder sb = new StringBuilder();
    // line() skips empty values, so when the agent is off the desk code, tunnel and one-time code
    // lines vanish with their labels.
    line(sb, "Desk code: ", agent.deskCode());
    line(sb, "Tunnel: ", agent.tunnel());
    line(sb, "One-time code: ", agent.currentOtp());
    AgentRunner.LinkState link = agent.linkState();
    // Order of precedence: linked, then a pending request with its time left, then an unreadable
    // state, else not linked.
    line(
        sb,
        "Link: ",
        link.linked
            ? "linked to " + link.owner
            : link.pending != null
                ? "request from "
                    + link.pending.account
                    + " ("
                    + link.pending.client
                    + "), "
                    + left(link.pending.expiresAtMs)
                : link.unknown ? "could not be read" : "not linked");
    AgentRunner.ScreenState screen = agent.screenState();
    // An idle screen shows only "idle"; otherwise it shows who holds it, the level and the time
    // left. The screen mode is appended in both cases.
    line(
        sb,
        "Screen: ",
        ("idle".equals(screen.state)
                ? "idle"
                : screen.state
                    + " by "
                    + screen.caller
                    + ", level "
                    + screen.level
                    + ", "
                    + left(screen.expiresAtMs))
            + ", mode "
            + agent.screenMode());
    // trim drops the newline after the last line and leaves an empty text when every line was
    // skipped.
    state.setText(sb.toString().trim());
    log.setText(agent.logTail(50));
  }

  private static void line(StringBuilder sb, String label, String value) {
    // An empty value omits the label too; values must not be null, since isEmpty is called on
    // them.
    if (!value.isEmpty()) {
      sb.append(label).append(value).append('\n');
    }
  }

  /** m:ss. Example: 61900 ms gives "1:01". */
  private static String minSec(long ms) {
    // Negative times clamp to zero, so an expiry that has already passed shows "0:00".
    long s = Math.max(0, ms) / 1000;
    return String.format(Locale.US, "%d:%02d", s / 60, s % 60);
  }

  private static String left(long untilMs) {
    // An expiry 125000 ms ahead gives "2:05 left".
    return minSec(untilMs - System.currentTimeMillis()) + " left";
  }

  private void showRows() {
    // Pruning runs before loading, so frames past the bounds are deleted before the list is built.
    RecordStore.prune(this);
    // shown is replaced as a whole, and shareReport uses exactly this list.
    shown = RecordStore.load(this, RecordStore.clearedBefore(this));
    rows.removeAllViews();
    if (shown.isEmpty()) {
      rows.addView(plain("No steps recorded."));
    }
    // Same format as the report.
    DateFormat df = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM);
    for (RecordStore.Entry e : shown) {
      // Each row holds the time, the summary, the tool name with underscores as spaces
      // ("mouse_click" becomes "mouse click"), the client after " · " when present, the result
      // word and any detail.
      rows.addView(
          plain(
              df.format(new Date(e.time))
                  + "\n"
                  + e.summary
                  + "\n"
                  + e.tool.replace('_', ' ')
                  + (e.client.isEmpty() ? "" : " · " + e.client)
                  + "\n"
                  + RecordStore.resultWord(e)
                  + (e.detail.isEmpty() ? "" : "\n" + e.detail)));
      if (e.keyframe != null) {
        ImageView frame = new ImageView(this);
        frame.setImageBitmap(BitmapFactory.decodeFile(e.keyframe.getPath()));
        rows.addView(frame);
      }
    }
  }

  private void shareReport() {
    try {
      // The report is built from the rows now on screen; its file name becomes the last segment of
      // the shared URI.
      File report = RecordStore.writeReport(this, shown);
      // The authority matches ReportProvider, which looks the name up in the cache's "reports"
      // folder; the read grant lets the receiving app open it.
      Intent send =
          new Intent(Intent.ACTION_SEND)
              .setType("text/html")
              .putExtra(
                  Intent.EXTRA_STREAM,
                  Uri.parse("content://ai.ixberix.agent.reports/" + report.getName()))
              .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
      startActivity(Intent.createChooser(send, "Share report"));
    } catch (Exception e) {
      Toast.makeText(this, "Could not write the report: " + e.getMessage(), Toast.LENGTH_LONG)
          .show();
    }
  }

  /**
   * Creates a view without attaching it, unlike text(), which also adds it to root.
   */
  private TextView plain(String s) {
    TextView t = new TextView(this);
    t.setText(s);
    return t;
  }

  private TextView text(String s) {
    TextView t = plain(s);
    root.addView(t);
    return t;
  }

  private void button(String label, View.OnClickListener onClick) {
    Button b = new Button(this);
    b.setText(label);
    b.setOnClickListener(onClick);
    root.addView(b);
  }
}
