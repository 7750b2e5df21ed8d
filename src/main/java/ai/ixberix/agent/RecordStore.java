package ai.ixberix.agent;

import android.content.Context;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * "Show what your AI did": built from the local audit log and, when present, the
 * key-frame JPEGs stored under the app's "record" folder.
 *
 * <p>Storage is bounded: the log is read as a <i>tail</i> (never by loading the whole
 * file), frames are capped by count, total size and age, and "Clear" sets a durable
 * whole-history cutoff besides deleting the stored frames.
 */
final class RecordStore {

    /** Key frames are off unless switched on (SharedPreferences key). */
    static final String PREF_KEYFRAMES = "keyframes";
    /** Durable whole-history cutoff set by Clear (ms); 0 when nothing was cleared. */
    static final String PREF_CLEARED = "recordClearedBefore";

    static final int MAX_FRAMES = 200;
    static final long MAX_BYTES = 30L * 1024 * 1024;
    static final long MAX_AGE_MS = 7L * 24 * 3600 * 1000;
    static final int MAX_WIDTH = 360;
    static final int JPEG_QUALITY = 60;

    /** How much of the audit-log tail we scan - bounded so a huge log can't cost memory. */
    private static final long TAIL_BYTES = 2_000_000;
    /**
     * The match window, taken as the call's log time minus the frame time: a call may be logged up
     * to 4000 ms after the frame, or at most 500 ms before it.
     */
    private static final long FRAME_MATCH_AFTER_MS = 4000;
    private static final long FRAME_MATCH_BEFORE_MS = -500;

    /**
     * Group 1 is the frame time in epoch ms and group 2 is a lowercase kind. newFrameFile builds
     * names in this form.
     */
    private static final Pattern KF = Pattern.compile("kf_(\\d+)_([a-z]+)\\.jpg");
    private static final Pattern CHARS = Pattern.compile("\\[(\\d+) characters");

    /** Input tools whose calls a key frame can be attached to. */
    private static final Set<String> INPUT_TOOLS = new HashSet<>(Arrays.asList(
            "mouse_move", "mouse_click", "mouse_drag", "mouse_scroll",
            "type_text", "press_keys"));

    /** One row of "what your AI did". */
    static final class Entry {
        long time;          // local epoch millis
        String tool = "";   // e.g. "android_input"
        String kind = "other"; // see kindOf
        String summary = ""; // plain-English, generated only from selected fields
        String result = "ok"; // "ok" | "refused" | "failed"
        String detail = "";  // error/reason, shortened
        String client = "";  // friendly caller/peer, already stored in the local log
        long ms;             // how long the call took
        File keyframe;       // JPEG, only present when a key frame matched
        boolean frameOnly;   // a key frame with no specific call in the local log
    }

    private RecordStore() {
    }

    static File dir(Context ctx) {
        return new File(ctx.getFilesDir(), "record");
    }

    static File auditLog(Context ctx) {
        return new File(ctx.getFilesDir(), "agent/audit.log");
    }

    /**
     * Read the recent local history, newest first. Tail-only (bounded memory no matter
     * how large audit.log grows), only events after {@code afterMs} (the durable
     * Clear cutoff), and restricted to tool calls, refusals and screen sessions.
     */
    static List<Entry> load(Context ctx, long afterMs) {
        List<Entry> out = new ArrayList<>();
        for (String line : tailLines(auditLog(ctx))) {
            Entry e = parse(line);
            // The cutoff is exclusive: an entry stamped exactly at the Clear time is hidden. A
            // cutoff of 0 hides nothing with a positive time.
            if (e == null || e.time <= afterMs) continue;
            out.add(e);
        }
        // Key frames are attached to the input call closest in time; ones that no logged
        // call claims become their own "screen changed" row instead of being dropped.
        List<File> frames = frames(ctx);
        // The count is taken before orphan rows are appended, so a frame-only row can never claim
        // a later frame.
        int count = out.size();
        boolean[] used = new boolean[count];
        for (File f : frames) {
            long t = frameTime(f);
            // Frames follow the same exclusive cutoff as log entries.
            if (t <= afterMs) continue;
            int best = -1;
            long bestDelta = Long.MAX_VALUE;
            for (int i = 0; i < count; i++) {
                Entry e = out.get(i);
                // Each call takes at most one frame. Frames arrive oldest first from frames(), so
                // an earlier frame claims a call before a later frame can.
                if (used[i] || !INPUT_TOOLS.contains(e.tool)) continue;
                // Example: a frame saved at 10000 ms matches a call logged at 12500 (d = 2500) or
                // at 9600 (d = -400), but not one logged at 9400 (d = -600).
                long d = e.time - t; // call's log time relative to the frame, within the match window
                if (d < FRAME_MATCH_BEFORE_MS || d > FRAME_MATCH_AFTER_MS) continue;
                // The strict comparison keeps the first of two equally close calls, which is the
                // one that appears earlier in the log.
                if (Math.abs(d) < bestDelta) { bestDelta = Math.abs(d); best = i; }
            }
            if (best >= 0) {
                out.get(best).keyframe = f;
                used[best] = true;
            } else {
                Entry orphan = new Entry();
                orphan.time = t;
                orphan.tool = "screen_changed";
                orphan.kind = "screen";
                orphan.summary = "The screen changed after an AI action";
                orphan.keyframe = f;
                orphan.frameOnly = true;
                out.add(orphan);
            }
        }
        // Newest first. The sort is stable, so rows with the same time keep their log order, and
        // frame-only rows follow the calls.
        Collections.sort(out, (a, b) -> Long.compare(b.time, a.time));
        return out;
    }

    /** The last TAIL_BYTES of the file as lines. */
    private static List<String> tailLines(File f) {
        List<String> lines = new ArrayList<>();
        if (!f.isFile()) return lines;
        try (RandomAccessFile raf = new RandomAccessFile(f, "r")) {
            long len = raf.length();
            long from = Math.max(0, len - TAIL_BYTES);
            raf.seek(from);
            // The cast cannot overflow, since at most TAIL_BYTES (2,000,000) are read.
            byte[] buf = new byte[(int) (len - from)];
            raf.readFully(buf);
            // A multi-byte character cut at the start of the tail decodes badly, but it lies in
            // the first fragment, which is dropped below.
            String text = new String(buf, StandardCharsets.UTF_8);
            String[] split = text.split("\n");
            // If we started mid-file, the first fragment is a partial line - drop it.
            for (int i = from > 0 ? 1 : 0; i < split.length; i++) {
                String s = split[i].trim();
                // The untrimmed line is kept; trimming only decides whether the line is blank.
                if (!s.isEmpty()) lines.add(split[i]);
            }
        } catch (Exception ignored) {
        }
        return lines;
    }

    /** Turn one audit-log line into a bounded entry (or null to skip it). */
    static Entry parse(String line) {
        try {
            JSONObject o = new JSONObject(line);
            String event = o.optString("event");
            boolean tool = "tool_call".equals(event);
            boolean denied = "tool_denied".equals(event);
            boolean session = "screen_session".equals(event);
            if (!tool && !denied && !session) return null; // other events are not shown
            Entry e = new Entry();
            // A missing or unparsable "ts" throws, and the catch below then skips the whole line.
            // The value needs an ISO-8601 offset, e.g. "...T10:00:00+02:00".
            e.time = OffsetDateTime.parse(o.getString("ts")).toInstant().toEpochMilli();
            e.client = clientOf(o);
            if (session) {
                String action = o.optString("action");
                e.tool = "screen_session";
                e.kind = "session";
                e.summary = sessionText(action, o.optString("level"), o.optInt("minutes", 0));
                e.result = "denied".equals(action) || "request_expired".equals(action)
                        ? "refused" : "ok";
                // For screen sessions, a "caller" field replaces the client or IP name chosen
                // above.
                if (o.has("caller")) e.client = o.optString("caller");
                return e;
            }
            e.tool = o.optString("tool");
            e.kind = kindOf(e.tool);
            e.ms = o.optLong("ms", 0);
            // Summarise only selected arguments of this tool.
            e.summary = summarize(e.tool, o.optJSONObject("args") == null
                    ? new JSONObject() : o.optJSONObject("args"));
            if (denied) {
                e.result = "refused";
                e.detail = shorten(reasonText(o), 160);
            } else if (!o.optBoolean("ok", true)) {
                e.result = "failed";
                // The isNull check turns both a missing key and a JSON null into empty text.
                e.detail = shorten(o.isNull("error") ? "" : o.optString("error"), 160);
            }
            return e;
        } catch (Exception ignored) {
            return null;
        }
    }

    private static String clientOf(JSONObject o) {
        String client = o.isNull("client") ? "" : o.optString("client");
        if (!client.isEmpty()) return shorten(client, 40);
        String ip = o.isNull("ip") ? "" : o.optString("ip");
        // Loopback addresses count as local, so they fall through to the generic on-device name.
        if (!ip.isEmpty() && !ip.equals("127.0.0.1") && !ip.equals("::1")) return shorten(ip, 40);
        return "this phone / desk link";
    }

    private static String reasonText(JSONObject o) {
        String error = o.isNull("error") ? "" : o.optString("error");
        // A logged error message takes precedence over the reason code.
        if (!error.isEmpty()) return error;
        switch (o.optString("reason")) {
            case "tool_filter":
                return "This tool is switched off on this phone.";
            case "screen_gate":
                return "Not approved for the screen.";
            case "mode_or_unknown":
                return "Not allowed in the current access level.";
            default:
                return "Refused.";
        }
    }

    /** Screen-session events from the audit log in plain English. */
    private static String sessionText(String action, String level, int minutes) {
        String what = "control".equals(level) ? "see and control the screen" : "see the screen";
        switch (action) {
            case "requested":
                return "An AI asked to " + what;
            case "approved":
                return "You allowed an AI to " + what
                        + (minutes > 0 ? " for " + minutes + " min" : "");
            case "denied":
                return "You refused an AI that asked to " + what;
            case "request_expired":
                return "A request to " + what + " ran out unanswered";
            case "stopped":
            case "stop":
            case "ended":
                return "The screen session ended";
            default:
                return "Screen session: " + action;
        }
    }

    /**
     * Explicit tool names are checked first, so "download_link" is "link" even though
     * "download_file" lands in "files" by substring. The "browser_" prefix is tested before the
     * file substrings.
     */
    static String kindOf(String tool) {
        switch (tool) {
            case "screenshot": case "screen_info": case "mouse_move": case "mouse_click":
            case "mouse_drag": case "mouse_scroll": case "type_text": case "press_keys":
            case "android_input": case "android_ui_tree": case "android_app":
                return "screen";
            case "run_command": case "run_playbook": case "kill_process": case "start_task":
                return "command";
            case "download_link": case "link_status": case "upload_link":
                return "link";
            default:
                if (tool.startsWith("browser_")) return "browser";
                // These are substring tests: any tool name containing "file", "director" or
                // "archive" counts as files.
                if (tool.contains("file") || tool.contains("director") || tool.equals("find_files")
                        || tool.contains("archive") || tool.equals("hash_files")) return "files";
                return "other";
        }
    }

    /**
     * Plain English for one call, built from a fixed set of fields per tool. Typed text
     * is reduced to a character count and single keys are not spelled out.
     */
    static String summarize(String tool, JSONObject a) {
        switch (tool) {
            case "screenshot": case "screen_info":
                return tool.equals("screenshot") ? "Took a screenshot"
                        : "Checked the screen size";
            case "mouse_move":
                return "Pointed at " + xy(a, "x", "y");
            case "mouse_click":
                // A tap without "x" describes the current point rather than (0, 0).
                return (a.optBoolean("double") ? "Double-tapped " : "Tapped ")
                        + (a.has("x") ? xy(a, "x", "y") : "the current point");
            case "mouse_drag":
                return "Swiped from " + xy(a, "from_x", "from_y") + " to "
                        + xy(a, "to_x", "to_y");
            case "mouse_scroll":
                return "Scrolled " + scrollWord(a);
            case "type_text":
                return "Typed " + charCount(a.opt("text"));
            case "press_keys":
                return pressed(a);
            case "android_input":
                switch (a.optString("action")) {
                    case "drag": return "Dragged on the screen";
                    case "pinch": return "Pinched the screen";
                    default: return "Pressed " + shorten(a.optString("button"), 20);
                }
            case "android_app":
                switch (a.optString("action")) {
                    case "launch":
                        return "Opened " + shorten(a.optString("package"), 60);
                    case "install":
                        return "Started installing " + path(a, "path");
                    default:
                        return "Listed the apps";
                }
            case "android_ui_tree":
                return "Read what is on the screen";
            case "run_command":
                return "Ran a command: " + shorten(a.optString("command"), 80);
            case "run_playbook":
                return "Ran playbook " + shorten(a.optString("name"), 40);
            case "kill_process":
                return "Stopped process " + a.optString("pid");
            case "start_task":
                return "Started a background task";
            case "task_status": case "list_tasks": case "read_output":
            case "read_task_output":
                return "Checked on a task";
            case "stop_task":
                return "Stopped a background task";
            case "list_processes":
                return "Listed running apps and processes";
            case "list_services":
                return "Listed services";
            case "service_status":
                return "Checked service " + shorten(a.optString("name"), 40);
            case "service_control":
                return capitalize(a.optString("action", "controlled"))
                        + " service " + shorten(a.optString("name"), 40);
            case "list_directory":
                return "Listed folder " + path(a, "path");
            case "read_file":
                return "Read " + path(a, "path");
            case "read_multiple_files":
                return "Read " + (a.optJSONArray("paths") == null ? "several"
                        : String.valueOf(a.optJSONArray("paths").length())) + " files";
            case "write_file":
                return (a.optBoolean("append") ? "Added to file " : "Wrote file ")
                        + path(a, "path");
            case "file_operation":
                return capitalize(a.optString("action", "changed")) + " " + path(a, "path")
                        + (a.has("destination") ? " to " + path(a, "destination") : "");
            case "find_files":
                return "Searched " + path(a, "root")
                        + (a.has("name_pattern") ? " for " + shorten(a.optString("name_pattern"), 40)
                        : "");
            case "create_archive":
                return "Packed " + path(a, "source");
            case "extract_archive":
                return "Unpacked " + path(a, "archive");
            case "hash_files":
                return "Checked fingerprints of " + path(a, "path");
            case "download_file":
                return "Downloaded part of " + path(a, "path");
            case "download_link":
                return "Asked for a download link for " + path(a, "path");
            case "upload_link":
                return "Asked for an upload link to " + path(a, "path");
            case "upload_file":
                return "Sent a file to " + path(a, "path");
            case "link_status":
                return a.optBoolean("revoke")
                        ? "Cancelled a file link" : "Checked a file link";
            case "desk_info": case "system_info":
                return "Asked about this phone";
            case "browser_open":
                return "Opened the browser";
            case "browser_navigate":
                return a.has("url")
                        ? "Opened a web page: " + shorten(a.optString("url"), 60)
                        : "Browser " + a.optString("action", "navigated");
            case "browser_click":
                return "Clicked in the browser at " + xy(a, "x", "y");
            case "browser_type":
                return "Typed " + charCount(a.opt("text"));
            case "browser_press":
                return pressed(a);
            case "browser_scroll":
                return "Scrolled the browser";
            case "browser_read":
                return "Read the browser page";
            case "browser_screenshot":
                return "Took a browser screenshot";
            case "browser_tabs":
                return "Browser tabs: " + a.optString("action", "listed");
            case "browser_close":
                return "Closed the browser";
            default:
                return "Used " + tool.replace('_', ' ');
        }
    }

    private static String xy(JSONObject a, String xk, String yk) {
        // Missing coordinates show as 0. Example: x = 12.5 rounds to 13.
        return "(" + Math.round(a.optDouble(xk, 0)) + ", " + Math.round(a.optDouble(yk, 0)) + ")";
    }

    private static String scrollWord(JSONObject a) {
        int dy = a.optInt("dy"), dx = a.optInt("dx");
        // Vertical wins a tie. Example: dy = 3, dx = -3 gives "down". Both zero gives "the
        // screen".
        if (dy != 0 && Math.abs(dy) >= Math.abs(dx)) return dy > 0 ? "down" : "up";
        if (dx != 0) return dx > 0 ? "right" : "left";
        return "the screen";
    }

    /**
     * Turns the log's {@code "[n characters"} marker for typed text into "n characters";
     * without a marker, the code points of the stored value are counted.
     */
    static String charCount(Object text) {
        String s = text == null ? "" : String.valueOf(text);
        Matcher m = CHARS.matcher(s);
        // The log's marker takes precedence over counting. Example: "héllo" without a marker gives
        // 5. Null gives "0 characters". A marker number beyond int range throws, and parse then
        // drops the line.
        int n = m.find() ? Integer.parseInt(m.group(1)) : s.codePointCount(0, s.length());
        return n == 1 ? "1 character" : n + " characters";
    }

    /** A single-character key is never spelled out; only its modifiers are named. */
    private static String pressed(JSONObject a) {
        String keys = a.optString("keys");
        int repeat = a.optInt("repeat", 1);
        // Only reached when repeat > 1, so reading "repeat" without a default yields the same
        // value.
        String sfx = repeat > 1 ? " x" + a.optInt("repeat") : "";
        // A one-code-point last key is shown as "a key"; anything else is shown shortened.
        String[] parts = keys.split("\\+");
        String last = parts.length == 0 ? "" : parts[parts.length - 1];
        boolean printable = last.codePointCount(0, last.length()) == 1;
        if (parts.length == 1 && printable) return "Pressed a key" + sfx;
        if (printable && parts.length > 1) {
            StringBuilder named = new StringBuilder();
            for (int i = 0; i < parts.length - 1; i++) named.append(parts[i]).append('+');
            return "Pressed " + named + "a key" + sfx;
        }
        return "Pressed " + shorten(keys, 30) + sfx;
    }

    private static String path(JSONObject a, String key) {
        String p = a.optString(key, "");
        // An empty path is described as "a file", even for folder arguments.
        return p.isEmpty() ? "a file" : shorten(p, 60);
    }

    static String capitalize(String s) {
        // Only the first UTF-16 unit is upper-cased. Empty text is returned as is.
        return s.isEmpty() ? s : Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }

    static String shorten(String s, int max) {
        if (s == null) return "";
        // Drop the log's "... [n chars total]" tail marker so it's never shown as text.
        int cut = s.indexOf("... [");
        if (cut >= 0 && s.endsWith("chars total]")) s = s.substring(0, cut);
        s = s.replace('\n', ' ').replace('\r', ' ').trim();
        // The cap counts code points, and the result holds exactly max of them including the
        // ellipsis. Example: max 5 turns "abcdefg" into "abcd…". The max must be at least 1; all
        // callers here pass 20 or more.
        return s.codePointCount(0, s.length()) <= max
                ? s : s.substring(0, s.offsetByCodePoints(0, max - 1)) + "\u2026";
    }

    // ----------------------------------------------------------------- key frames

    static boolean keyframesOn(Context ctx) {
        return ctx.getSharedPreferences("ixberix", Context.MODE_PRIVATE)
                .getBoolean(PREF_KEYFRAMES, false);
    }

    static long clearedBefore(Context ctx) {
        return ctx.getSharedPreferences("ixberix", Context.MODE_PRIVATE)
                .getLong(PREF_CLEARED, 0L);
    }

    static List<File> frames(Context ctx) {
        List<File> out = new ArrayList<>();
        File[] files = dir(ctx).listFiles();
        if (files == null) return out;
        for (File f : files) {
            if (KF.matcher(f.getName()).matches()) out.add(f);
        }
        // Oldest first; load() relies on this order when it assigns frames to calls.
        Collections.sort(out, (a, b) -> Long.compare(frameTime(a), frameTime(b)));
        return out;
    }

    static long frameTime(File f) {
        Matcher m = KF.matcher(f.getName());
        // The name's timestamp is preferred. lastModified is used only for names that don't match
        // KF.
        return m.matches() ? Long.parseLong(m.group(1)) : f.lastModified();
    }

    /** Where the next key frame should be written. */
    static File newFrameFile(Context ctx, long timeMs, String kind) {
        File d = dir(ctx);
        //noinspection ResultOfMethodCallIgnored
        d.mkdirs();
        // The kind is stripped to a-z so the name matches KF. A kind with no such letters gives a
        // name KF rejects, and frames() and prune() then never see that file.
        return new File(d, "kf_" + timeMs + "_" + kind.replaceAll("[^a-z]", "") + ".jpg");
    }

    /**
     * Bound storage: leftover ".tmp" files older than a minute, frames older than a
     * week, and anything past the count or size cap (oldest first).
     */
    static synchronized void prune(Context ctx) {
        File[] files = dir(ctx).listFiles();
        if (files == null) return;
        long now = System.currentTimeMillis();
        List<File> keep = new ArrayList<>();
        for (File f : files) {
            if (f.getName().endsWith(".tmp")) {
                // Temp files younger than a minute are left alone. Files that are neither temp
                // files nor key frames are never touched here.
                if (now - f.lastModified() > 60_000) f.delete();
            } else if (KF.matcher(f.getName()).matches()) {
                if (now - frameTime(f) > MAX_AGE_MS) f.delete();
                else keep.add(f);
            }
        }
        Collections.sort(keep, (a, b) -> Long.compare(frameTime(a), frameTime(b)));
        long total = 0;
        for (File f : keep) total += f.length();
        int i = 0;
        // Removes the oldest frames until both caps hold. Example: 210 frames under the size cap
        // lose the 10 oldest. MAX_BYTES is 31,457,280 bytes and MAX_AGE_MS is 604,800,000 ms.
        while (i < keep.size() && (keep.size() - i > MAX_FRAMES || total > MAX_BYTES)) {
            total -= keep.get(i).length();
            keep.get(i).delete();
            i++;
        }
    }

    /**
     * Clear: delete the stored frames and move the durable cutoff to "now", so older
     * audit-log entries no longer appear in "what your AI did" - audit.log itself is
     * left untouched.
     */
    static synchronized void clear(Context ctx) {
        File[] files = dir(ctx).listFiles();
        // Everything in the record folder goes, including temp files.
        if (files != null) for (File f : files) //noinspection ResultOfMethodCallIgnored
            f.delete();
        ctx.getSharedPreferences("ixberix", Context.MODE_PRIVATE).edit()
                .putLong(PREF_CLEARED, System.currentTimeMillis()).apply();
    }

    // ----------------------------------------------------------------- report

    /**
     * Write the "what your AI did" view as a self-contained HTML page in the cache's
     * "reports" folder, replacing any earlier report. Key frames are embedded as data URIs.
     */
    static File writeReport(Context ctx, List<Entry> entries) throws Exception {
        File out = new File(ctx.getCacheDir(), "reports");
        //noinspection ResultOfMethodCallIgnored
        out.mkdirs();
        File[] old = out.listFiles();
        // Only one report is kept: every earlier file in the reports folder is deleted first.
        if (old != null) for (File f : old) //noinspection ResultOfMethodCallIgnored
            f.delete();
        // Uses the device's default locale and time zone.
        DateFormat df = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM);
        StringBuilder html = new StringBuilder(8192);
        html.append("<!doctype html><html lang=\"en\"><head><meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width,initial-scale=1\">"
                + "<title>What your AI did</title><style>"
                + "body{font:15px/1.4 system-ui,sans-serif;background:#f3f4f6;color:#1c212b;margin:0;padding:16px}"
                + "h1{font-size:22px}.note{color:#4e5668;font-size:13px}"
                + ".row{background:#fff;border-radius:12px;padding:12px 14px;margin:10px 0;display:flex;gap:12px;align-items:flex-start}"
                + ".t{color:#4e5668;font-size:12px}.s{font-weight:600}.ok{color:#0f6b45}.bad{color:#d3122a}"
                + ".d{color:#4e5668;font-size:13px}img{width:120px;border-radius:8px;border:1px solid #ddd}"
                + "</style></head><body><h1>What your AI did</h1>");
        html.append("<p class=\"note\">Report made on this phone ")
                .append(esc(df.format(new Date()))).append(". Typed text is shown only as a "
                        + "number of characters. Pictures, if any, were kept on the phone only.</p>");
        if (entries.isEmpty()) html.append("<p>No steps recorded.</p>");
        for (Entry e : entries) {
            html.append("<div class=\"row\"><div style=\"flex:1\">")
                    .append("<div class=\"t\">").append(esc(df.format(new Date(e.time)))).append("</div>")
                    .append("<div class=\"s\">").append(esc(e.summary)).append("</div>")
                    .append("<div class=\"t\">").append(esc(e.tool.replace('_', ' ')))
                    .append(e.client.isEmpty() ? "" : " &middot; " + esc(e.client)).append("</div>")
                    .append("<div class=\"").append("ok".equals(e.result) ? "ok" : "bad")
                    .append("\">").append(resultWord(e)).append("</div>");
            if (!e.detail.isEmpty()) {
                html.append("<div class=\"d\">").append(esc(e.detail)).append("</div>");
            }
            html.append("</div>");
            if (e.keyframe != null) {
                // The whole page is built in memory, and Base64 grows each frame by about a third.
                // Example: a 30 KB JPEG adds about 40 KB of text.
                html.append("<img alt=\"Screen after this step\" src=\"data:image/jpeg;base64,")
                        .append(base64(e.keyframe)).append("\">");
            }
            html.append("</div>");
        }
        html.append("</body></html>");
        File f = new File(out, "ixberix-what-your-ai-did-"
                + System.currentTimeMillis() / 1000 + ".html");
        try (FileOutputStream fos = new FileOutputStream(f)) {
            fos.write(html.toString().getBytes(StandardCharsets.UTF_8));
        }
        return f;
    }

    static String resultWord(Entry e) {
        return "refused".equals(e.result) ? "Refused"
                : "failed".equals(e.result) ? "Did not work" : "OK";
    }

    private static String base64(File f) throws Exception {
        ByteArrayOutputStream bo = new ByteArrayOutputStream((int) f.length());
        byte[] buf = new byte[8192];
        try (FileInputStream fis = new FileInputStream(f)) {
            int r;
            while ((r = fis.read(buf)) > 0) bo.write(buf, 0, r);
        }
        // NO_WRAP keeps the encoded frame free of line breaks inside the src attribute.
        return Base64.encodeToString(bo.toByteArray(), Base64.NO_WRAP);
    }

    private static String esc(String s) {
        // "&" is replaced first so the entities added afterwards are not escaped twice. Only
        // double quotes are escaped, matching the attribute quoting used in this page.
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
