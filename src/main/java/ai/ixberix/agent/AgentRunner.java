package ai.ixberix.agent;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Owns the lifetime of the mcpdeskagent child process for the whole app process.
 *
 * <p>Deliberately scoped to the Application (never the Activity or the service), so UI lifecycle
 * has no say in whether an agent is running.
 */
final class AgentRunner {

  private static final String TAG = "IxbeRixAgent";
  private static final AgentRunner INSTANCE = new AgentRunner();

  static AgentRunner get() {
    return INSTANCE;
  }

  interface Listener {
    void onChange();
  }

  private final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<>();
  private final Deque<String> log = new ArrayDeque<>();

  private volatile Process process;
  private volatile boolean stopRequested;
  private volatile String deskCode = "";
  private volatile String tunnel = "";
  private volatile String mode = "readonly";
  private volatile long startedAtMs;

  /**
   * Every call into the agent binary can block, so none of them may run on the UI thread. All of
   * them go through this single worker so invocations never overlap either, which makes ordering
   * easy to reason about.
   */
  private final java.util.concurrent.ExecutorService worker =
      java.util.concurrent.Executors.newSingleThreadExecutor(
          r -> {
            Thread t = new Thread(r, "agent-control");
            t.setDaemon(true);
            return t;
          });

  /** Count of agent-touching jobs still queued or running on the worker. */
  private final java.util.concurrent.atomic.AtomicInteger pending =
      new java.util.concurrent.atomic.AtomicInteger();

  void submit(Runnable r) {
    // Counted before queuing, so isBusy() is true as soon as submit returns.
    pending.incrementAndGet();
    worker.execute(
        () -> {
          try {
            r.run();
          } catch (RuntimeException e) {
            Log.w(TAG, "agent job failed", e);
          } finally {
            pending.decrementAndGet();
            changed();
          }
        });
  }

  boolean isBusy() {
    return pending.get() > 0;
  }

  /** Milliseconds the current agent has been running, 0 when stopped. */
  long uptimeMs() {
    return isRunning() ? System.currentTimeMillis() - startedAtMs : 0;
  }

  private volatile String binary = "";
  private volatile File dataDir;
  private volatile File filesDir;
  private volatile File cacheDir;

  synchronized void init(Context context) {
    // Only the first call takes effect, and later contexts are ignored.
    if (dataDir != null) {
      return;
    }
    filesDir = context.getFilesDir();
    cacheDir = context.getCacheDir();
    dataDir = new File(filesDir, "agent");
    File dir = new File(context.getApplicationInfo().nativeLibraryDir);
    binary = new File(dir, "libmcpdeskagent.so").getPath();
  }

  void addListener(Listener l) {
    listeners.addIfAbsent(l);
  }

  void removeListener(Listener l) {
    listeners.remove(l);
  }

  /**
   * Listeners run on the calling thread, which may be the worker, the log tail or the caller of
   * start/stop. The copy-on-write list lets them be removed during a notification without
   * disturbing the loop.
   */
  private void changed() {
    for (Listener l : listeners) {
      l.onChange();
    }
  }

  boolean isRunning() {
    Process p = process;
    return p != null && p.isAlive();
  }

  String deskCode() {
    return deskCode;
  }

  String tunnel() {
    return tunnel;
  }

  String mode() {
    return mode;
  }

  synchronized String logTail(int maxLines) {
    StringBuilder sb = new StringBuilder();
    // With 200 lines held and maxLines 50, the first 150 are skipped. When maxLines exceeds the
    // size, skip is 0 and everything is returned.
    int skip = Math.max(0, log.size() - maxLines);
    int i = 0;
    for (String line : log) {
      if (i++ >= skip) {
        sb.append(line).append('\n');
      }
    }
    // Masking runs on the joined text, so a desk code is hidden wherever it appears in a line.
    return CODE_IN_LOG.matcher(sb.toString().trim()).replaceAll("··· ··· ···");
  }

  private static final Pattern DESK = Pattern.compile("Desk code: (\\d{3} \\d{3} \\d{3})");
  private static final Pattern TUNNEL = Pattern.compile("Tunnel: (\\w+)");
  /**
   * Only a quoted run of exactly six digits counts as a code.
   */
  private static final Pattern OTP = Pattern.compile("\"otp\"\\s*:\\s*\"(\\d{6})\"");

  /** The current one-time code, or "" when the agent is down or none is issued yet. */
  String currentOtp() {
    File d = dataDir;
    // A leftover otp.json is ignored while the agent is down.
    if (d == null || !isRunning()) {
      return "";
    }
    try {
      String j = new String(java.nio.file.Files.readAllBytes(new File(d, "otp.json").toPath()), StandardCharsets.UTF_8);
      Matcher m = OTP.matcher(j);
      return m.find() ? m.group(1) : "";
    } catch (Exception ignored) {
      return "";
    }
  }

  /** Desk codes are masked in the log tail: keep the shape, drop the digits. */
  private static final Pattern CODE_IN_LOG = Pattern.compile("\\d{3} \\d{3} \\d{3}");

  /** The screen-control state as read from the agent's own state file. */
  static final class ScreenState {
    String state = "idle";
    String caller = "";
    String level = "view";
    /** 0 when unknown; otherwise the state file's mtime plus `expires_in_secs`. */
    long expiresAtMs;
  }

  /** Whether a link request is waiting for the user or a link already exists. */
  static final class LinkState {
    boolean linked;
    String owner = ""; // "" when unlinked
    Pending pending;
    boolean unknown; // a link/state.json exists but could not be read or parsed
  }

  static final class Pending {
    String account = "";
    String client = "";
    String requestId = "";
    /** The state file's mtime plus `expires_in`. */
    long expiresAtMs;
  }

  /** The current link, or an unlinked state with nothing pending. */
  LinkState linkState() {
    LinkState l = new LinkState();
    File d = dataDir;
    if (d == null || !isRunning()) {
      return l;
    }
    File f = new File(d, "link/state.json");
    // A missing file means plainly unlinked. Only a file that exists but fails to parse sets
    // unknown.
    if (!f.exists()) {
      return l;
    }
    try {
      String j =
          new String(java.nio.file.Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
      JSONObject c = new JSONObject(j).optJSONObject("link");
      if (c == null) {
        return l;
      }
      l.linked = c.optBoolean("linked", false);
      // Checks isNull first so a JSON null yields "" instead of the text "null".
      l.owner = c.isNull("owner") ? "" : c.optString("owner", "");
      JSONObject p = c.optJSONObject("pending");
      if (p != null) {
        Pending pending = new Pending();
        pending.account = p.optString("account", "");
        pending.client = p.optString("client", "");
        pending.requestId = p.optString("request_id", "");
        // The agent gives no absolute timestamp; measure from the file's mtime.
        pending.expiresAtMs = f.lastModified() + p.optLong("expires_in", 0) * 1000L;
        if (pending.expiresAtMs > System.currentTimeMillis()) {
          l.pending = pending;
        }
      }
    } catch (Exception e) {
      Log.w(TAG, "link state unreadable", e);
      // The file EXISTS but we could not read it: fail visible, not silent, so the user is not
      // shown an ordinary "not linked" screen for a control-plane file we cannot decode.
      l.unknown = true;
    }
    return l;
  }

  /** The screen-control state exactly as the agent recorded it. */
  ScreenState screenState() {
    ScreenState s = new ScreenState();
    File d = dataDir;
    if (d == null || !isRunning()) {
      return s;
    }
    File f = new File(d, "screen/state.json");
    try {
      String j =
          new String(java.nio.file.Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
      JSONObject o = new JSONObject(j);
      String state = o.optString("state", "idle");
      // expires_in_secs is seconds from the file's mtime. A missing value gives exp = mtime, which
      // is already past, so the state reads as idle.
      long exp = f.lastModified() + o.optLong("expires_in_secs", 0) * 1000L;
      // Only a non-idle state that has not yet expired is reported; anything else stays idle.
      boolean idle = "idle".equals(state);
      if (!idle && exp > System.currentTimeMillis()) {
        s.state = state;
        s.caller = o.optString("caller", "");
        s.level = o.optString("level", "view");
        s.expiresAtMs = exp;
      }
    } catch (Exception e) {
      // File absent is the normal state and means "idle".
      if (!(e instanceof java.io.IOException)) {
        Log.w(TAG, "screen state unreadable", e);
      }
    }
    return s;
  }

  /** The screen mode as the agent recorded it; "view" when no state file exists. */
  String screenMode() {
    File d = dataDir;
    if (d == null || !isRunning()) {
      return "view";
    }
    try {
      String j =
          new String(
              java.nio.file.Files.readAllBytes(new File(d, "screen/state.json").toPath()),
              StandardCharsets.UTF_8);
      return new JSONObject(j).optString("mode", "view");
    } catch (Exception e) {
      return "view";
    }
  }

  /**
   * Runs the agent CLI synchronously against the agent's own data directory. Never call this on
   * the main thread.
   */
  String runCli(String... args) {
    File d = dataDir;
    File home = filesDir;
    String b = binary;
    // Always returns a user-facing message, never null, even when init has not run.
    if (d == null || home == null || b.isEmpty()) {
      return "Turn on AI access first.";
    }
    // Arguments go between the binary and the data-dir flag. For args ["status"] this gives
    // [binary, "status", "--data-dir", path], length 4.
    String[] cmd = new String[args.length + 3];
    cmd[0] = b;
    System.arraycopy(args, 0, cmd, 1, args.length);
    cmd[args.length + 1] = "--data-dir";
    cmd[args.length + 2] = d.getPath();
    try {
      ProcessBuilder pb = new ProcessBuilder(cmd);
      pb.redirectErrorStream(true);
      pb.environment().put("HOME", home.getPath());
      // Falls back to the files directory when init has not recorded a cache directory.
      pb.environment().put("TMPDIR", (cacheDir != null ? cacheDir : home).getPath());
      pb.environment().put("IXBERIX_DATA_DIR", d.getPath());
      final Process p = pb.start();
      final java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
      Thread reader =
          new Thread(
              () -> {
                try (java.io.InputStream in = p.getInputStream()) {
                  byte[] buf = new byte[1024];
                  int n;
                  while ((n = in.read(buf)) > 0) {
                    synchronized (out) {
                      // Once the cap is reached, reads continue but are discarded, so the child
                      // never stalls on a full pipe. One chunk can overshoot the cap: size 4000
                      // plus a 1024-byte read gives 5024.
                      if (out.size() < 4096) {
                        out.write(buf, 0, n);
                      }
                    }
                  }
                } catch (Exception ignored) {}
              },
              "agent-cli-out");
      reader.setDaemon(true);
      reader.start();
      if (!p.waitFor(30, TimeUnit.SECONDS)) {
        p.destroyForcibly();
        // Do NOT read `out` here: the reader may still be appending when the process is killed,
        // and a torn read would hand the caller truncated output that looks real.
        reader.join(2000);
        return "The agent did not answer in time.";
      }
      // Join the reader BEFORE touching the buffer.
      reader.join(2000);
      synchronized (out) {
        return out.toString("UTF-8").trim();
      }
    } catch (Exception e) {
      return "Could not run the agent: " + e.getMessage();
    }
  }

  /** Size cap for agent.log. */
  private static final long MAX_LOG_BYTES = 2_000_000;

  /**
   * Kills any agent process left behind. The real agent is recognised by the binary name together
   * with "--mode"; this process itself is skipped.
   */
  private static void killStale() {
    File proc = new File("/proc");
    File[] entries = proc.listFiles();
    if (entries == null) {
      return;
    }
    int self = android.os.Process.myPid();
    for (File e : entries) {
      String name = e.getName();
      // Only numeric entries under /proc are processes.
      if (!name.matches("\\d+")) {
        continue;
      }
      int pid = Integer.parseInt(name);
      if (pid == self) {
        continue;
      }
      try {
        String cl =
            new String(
                java.nio.file.Files.readAllBytes(new File(e, "cmdline").toPath()),
                StandardCharsets.UTF_8);
        // cmdline is NUL-separated, so each contains() can match any argument. A CLI run from
        // runCli is spared as long as its arguments do not include "--mode".
        if (cl.contains("libmcpdeskagent.so") && cl.contains("--mode")) {
          android.os.Process.killProcess(pid);
        }
      } catch (Exception ignored) {
      }
    }
  }

  /** Off the caller's thread on purpose: this walks /proc and touches disk. */
  void reapOrphans() {
    submit(
        () -> {
          if (!isRunning()) {
            killStale();
          }
        });
  }

  /** Idempotent: a second call while running is a no-op. */
  void start(Context context, String newMode) {
    if (isRunning()) {
      return;
    }
    init(context);
    killStale();
    // Reset so that a later crash of this run is reported as "Agent exited.".
    stopRequested = false;
    mode = newMode;
    deskCode = "";
    tunnel = "";
    dataDir.mkdirs();

    File logFile = new File(filesDir, "agent.log");
    // An oversized log is removed before launch, so this run starts with an empty file.
    if (logFile.length() > MAX_LOG_BYTES) {
      logFile.delete();
    }
    // The tail starts at the current end, so lines from earlier runs are never parsed for a desk
    // code or tunnel.
    long startAt = logFile.length();
    try {
      java.util.List<String> cmd =
          new java.util.ArrayList<>(
              java.util.Arrays.asList(binary, "--data-dir", dataDir.getPath(), "--mode", newMode));
      // Debuggable builds only: extra arguments, one per line, from a test file in the agent's
      // data directory.
      File hook =
          new File(filesDir, "agent/test-args");
      if ((context.getApplicationInfo().flags & android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE)
              != 0
          && hook.exists()) {
        for (String t :
            java.nio.file.Files.readAllLines(
                hook.toPath(), StandardCharsets.UTF_8)) {
          if (!t.trim().isEmpty()) {
            cmd.add(t.trim());
          }
        }
      }
      ProcessBuilder pb = new ProcessBuilder(cmd);
      pb.redirectErrorStream(true);
      pb.redirectOutput(ProcessBuilder.Redirect.appendTo(logFile));
      pb.redirectInput(new File("/dev/null"));
      pb.environment().put("HOME", filesDir.getPath());
      pb.environment().put("TMPDIR", context.getCacheDir().getPath());
      pb.environment().put("IXBERIX_DATA_DIR", dataDir.getPath());
      process = pb.start();
      startedAtMs = System.currentTimeMillis();
    } catch (Exception e) {
      Log.w(TAG, "could not start the agent", e);
      add("Could not start the agent: " + e.getMessage());
      changed();
      return;
    }

    // Keeps this process in a local, so the tail follows it even after stop() clears the field.
    Process p = process;
    Thread tail = new Thread(() -> tail(p, logFile, startAt), "agent-log");
    tail.setDaemon(true);
    tail.start();
    changed();
  }

  private void tail(Process p, File logFile, long fromByte) {
    long offset = fromByte;
    StringBuilder pending = new StringBuilder();
    while (true) {
      // Sampled before reading, so output written just before the exit is still drained on this
      // pass before the thread reports the exit.
      boolean alive = p.isAlive();
      // Bound the file. When it passes the cap we truncate to zero rather than trying to keep a
      // rolling window.
      if (offset > MAX_LOG_BYTES) {
        // The agent's output was opened with appendTo, so after truncation its next write lands at
        // the new end and reading from offset 0 picks it up.
        try (RandomAccessFile g = new RandomAccessFile(logFile, "rw")) {
          g.setLength(0);
          offset = 0;
        } catch (Exception e) {
          Log.w(TAG, "could not rotate agent.log", e);
        }
      }
      try (RandomAccessFile raf = new RandomAccessFile(logFile, "r")) {
        long len = raf.length();
        if (len > offset) {
          // Reads at most 64 KiB per pass, which also keeps the int cast in range. With len 100000
          // and offset 20000, 65536 bytes are read and the rest is taken on the next loop.
          byte[] buf = new byte[(int) Math.min(64 * 1024, len - offset)];
          raf.seek(offset);
          int n = raf.read(buf);
          if (n > 0) {
            offset += n;
            pending.append(new String(buf, 0, n, StandardCharsets.UTF_8));
            int nl;
            while ((nl = pending.indexOf("\n")) >= 0) {
              onLine(pending.substring(0, nl));
              pending.delete(0, nl + 1);
            }
          }
          // More may be waiting: read again right away, without sleeping.
          continue;
        }
      } catch (Exception e) {
        if (!(e instanceof java.io.FileNotFoundException)) {
          Log.w(TAG, "reading agent.log", e);
        }
      }
      if (!alive) {
        add(stopRequested ? "Agent stopped." : "Agent exited.");
        tunnel = "";
        changed();
        return;
      }
      try {
        // Polls every 400 ms once caught up with the file.
        Thread.sleep(400);
      } catch (InterruptedException e) {
        return;
      }
    }
  }

  private void onLine(String line) {
    if (line.startsWith("[MCP Desk]")) {
      return; // banner lines are not shown in the log
    }
    Matcher m = DESK.matcher(line);
    if (m.find()) {
      deskCode = m.group(1);
    }
    m = TUNNEL.matcher(line);
    if (m.find()) {
      tunnel = m.group(1);
    }
    // A leading token ending in Z followed by a level is reduced to the level and one space. Other
    // lines are kept as they are.
    add(line.replaceFirst("^\\S+Z\\s+(INFO|WARN|ERROR)\\s+", "$1 "));
    changed();
  }

  private synchronized void add(String line) {
    log.addLast(line);
    // Holds at most 200 lines and drops the oldest first.
    while (log.size() > 200) {
      log.removeFirst();
    }
  }

  /** Blocks for up to 3s waiting for the agent to exit, so keep this off the main thread. */
  void stop() {
    // Set before destroy so the tail thread reports "Agent stopped." rather than "Agent exited.".
    stopRequested = true;
    Process p = process;
    if (p != null) {
      p.destroy(); // SIGTERM first; forced kill only if it does not exit in time
      try {
        if (!p.waitFor(3, TimeUnit.SECONDS)) {
          p.destroyForcibly();
        }
      } catch (InterruptedException e) {
        p.destroyForcibly();
        Thread.currentThread().interrupt();
      }
    }
    // Cleared so isRunning() turns false even before the tail thread notices the exit.
    process = null;
    // Reap any leftover agent with our uid, same as a fresh start does.
    killStale();
    deskCode = "";
    tunnel = "";
    changed();
  }
}
