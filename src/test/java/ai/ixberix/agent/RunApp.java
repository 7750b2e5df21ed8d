package ai.ixberix.agent;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.stream.Stream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's start: runs MainActivity as Android would, taps each label of -Dtaps (";" between
 * them) and prints the screen after each. -Dfiles=DIR is copied into the app's files folder first.
 *
 * <p>mvn -q test -Dtest=RunApp -Dtaps="AI access;Agent status"
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {

  @Test
  public void run() throws Exception {
    String files = System.getProperty("files", "");
    install(files.isEmpty() ? null : Paths.get(files));
    Activity app = Robolectric.buildActivity(MainActivity.class).setup().get();
    try {
      System.out.println(screen(app));
      for (String label : System.getProperty("taps", "").split(";")) {
        if (!label.trim().isEmpty()) {
          tap(app, label.trim());
          System.out.println("> " + label.trim() + "\n" + screen(app));
        }
      }
    } finally {
      AgentRunner.get().stop();
    }
  }

  /**
   * The phone's part: the package installer's nativeLibraryDir, the files the agent and the phone
   * left behind (when given), and the app's report provider.
   */
  static void install(Path files) throws Exception {
    android.app.Application app = RuntimeEnvironment.getApplication();
    app.getApplicationInfo().nativeLibraryDir = new File("stubs").getAbsolutePath();
    if (files != null) {
      Path to = app.getFilesDir().toPath();
      try (Stream<Path> all = Files.walk(files)) {
        for (Path p : (Iterable<Path>) all::iterator) {
          Path dest = to.resolve(files.relativize(p).toString());
          if (Files.isDirectory(p)) {
            Files.createDirectories(dest);
          } else {
            Files.copy(p, dest);
          }
        }
      }
    }
    Robolectric.setupContentProvider(ReportProvider.class, "ai.ixberix.agent.reports");
  }

  /** Clicks the view showing that text, then waits until the agent has done its part. */
  static void tap(Activity app, String label) throws Exception {
    View v = find(app.getWindow().getDecorView(), label);
    if (v == null) {
      throw new AssertionError("nothing shows " + label);
    }
    v.performClick();
    settle();
  }

  /** Waits until the worker is idle and the agent's output has been read, then redraws. */
  static void settle() throws Exception {
    AgentRunner agent = AgentRunner.get();
    for (int i = 0; i < 100 && agent.isBusy(); i++) {
      Thread.sleep(50);
    }
    // The log tail polls every 400 ms.
    Thread.sleep(1000);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
  }

  static View find(View v, String label) {
    if (v instanceof TextView && label.equals(((TextView) v).getText().toString())) {
      return v;
    }
    if (v instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
        View found = find(((ViewGroup) v).getChildAt(i), label);
        if (found != null) {
          return found;
        }
      }
    }
    return null;
  }

  /** Each view's text in order, switches and checkboxes with their state, and what was started. */
  static String screen(Activity app) {
    StringBuilder sb = new StringBuilder();
    print(app.getWindow().getDecorView(), sb);
    for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
      sb.append("started: ").append(i).append(" extras ").append(i.getExtras()).append('\n');
      Intent inner = i.getParcelableExtra(Intent.EXTRA_INTENT);
      if (inner != null) {
        sb.append("  ").append(inner).append(" extras ").append(inner.getExtras()).append('\n');
      }
    }
    return sb.toString();
  }

  private static void print(View v, StringBuilder sb) {
    if (v instanceof CompoundButton) {
      sb.append(((CompoundButton) v).isChecked() ? "[x] " : "[ ] ");
    }
    if (v instanceof TextView) {
      sb.append(((TextView) v).getText()).append('\n');
    } else if (v instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
        print(((ViewGroup) v).getChildAt(i), sb);
      }
    } else if (v instanceof android.widget.ImageView) {
      sb.append("(picture)\n");
    }
  }
}
