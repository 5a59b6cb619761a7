package com.example.biwan_flutter;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.media.MediaFormat;
import android.os.Looper;
import device.ShadowMediaDecoder;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.embedding.engine.dart.DartExecutor.Reply;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.util.DataSource;

/**
 * The example, run by Robolectric and started by README's command (it is not one of the tests): the
 * Dart side and the device's part around MainActivity, which the tests use too. It reads the JSON
 * lines of -Dcalls=FILE. {"channel":…,"method":…,"args":{…}} sends a method call and runs the main
 * looper until its reply comes, unless the line has "wait":false; a line with "host" does what the
 * device would: download, installer or video. An argument "${method.key}" stands for that key of
 * the map that method last answered, as the Dart app would pass it on. Each reply and each call made
 * back to Dart is printed as it comes; at the end it waits for the replies still open.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    private static final Pattern ANSWER = Pattern.compile("\\$\\{(\\w+)\\.(\\w+)}");
    private static final Map<String, Object> answers = new HashMap<>();

    @Test
    public void run() throws Exception {
        String calls = System.getProperty("calls");
        if (calls == null) {
            throw new IllegalArgumentException("give the calls file with -Dcalls=FILE");
        }
        MainActivity activity = start().get();
        DartExecutor dart = activity.getFlutterEngine().getDartExecutor();
        dart.onPlatformCall = (channel, call) -> System.out.println("<< " + channel + " " + call.method + " " + call.arguments);
        Map<Reply, String> open = new LinkedHashMap<>();
        for (String line : Files.readAllLines(Paths.get(calls))) {
            if (line.isBlank()) {
                continue;
            }
            JSONObject json = new JSONObject(line);
            if (json.has("host")) {
                System.out.println("# " + host(activity, json));
                printSettled(open);
                continue;
            }
            String method = json.getString("method");
            Map<String, Object> args = json.has("args") ? map(json.getJSONObject("args")) : null;
            System.out.println("> " + json.getString("channel") + " " + method + " " + args);
            Reply reply = dart.invokeMethod(json.getString("channel"), method, args);
            open.put(reply, method);
            if (json.optBoolean("wait", true)) {
                runUntil(() -> printSettled(open) && reply.done);
            }
        }
        runUntil(() -> printSettled(open) && open.isEmpty());
    }

    /** Starts the app, with the machine's real free space as the device's disk. */
    public static ActivityController<MainActivity> start() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        File dir = controller.get().appUpdate.updateDir();
        ShadowStatFs.registerStats(dir, (int) (dir.getTotalSpace() / ShadowStatFs.BLOCK_SIZE),
                (int) (dir.getFreeSpace() / ShadowStatFs.BLOCK_SIZE), (int) (dir.getUsableSpace() / ShadowStatFs.BLOCK_SIZE));
        return controller;
    }

    /** Sends a method call from the Dart side, its arguments given as keys and values. */
    public static Reply send(MainActivity activity, String channel, String method, Object... keysAndValues) {
        Map<String, Object> args = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            args.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return activity.getFlutterEngine().getDartExecutor().invokeMethod(channel, method, args);
    }

    /** Sends a method call and runs the main looper until its reply comes. */
    public static Reply call(MainActivity activity, String channel, String method, Object... keysAndValues)
            throws InterruptedException {
        Reply reply = send(activity, channel, method, keysAndValues);
        runUntil(() -> reply.done);
        return reply;
    }

    /** Runs the main looper a task at a time, letting background threads work, until done. */
    public static void runUntil(BooleanSupplier done) throws InterruptedException {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        long deadline = System.currentTimeMillis() + 30_000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("still waiting after 30 s");
            }
            if (!main.isIdle()) {
                main.runOneTask();
            } else {
                Thread.sleep(1);
                if (main.isIdle()) {
                    ShadowSystemClock.advanceBy(Duration.ofMillis(10));
                }
            }
        }
    }

    /** Prints the replies that have come and forgets them; always true. */
    private static boolean printSettled(Map<Reply, String> open) {
        for (Iterator<Map.Entry<Reply, String>> it = open.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<Reply, String> entry = it.next();
            if (entry.getKey().done) {
                System.out.println("< " + entry.getValue() + ": " + describe(entry.getKey()));
                answers.put(entry.getValue(), entry.getKey().value);
                it.remove();
            }
        }
        return true;
    }

    public static String describe(Reply reply) {
        if (reply.notImplemented) {
            return "notImplemented";
        }
        if (reply.errorCode != null) {
            return "error " + reply.errorCode + " " + reply.errorMessage + " " + reply.errorDetails;
        }
        return "success " + (reply.value instanceof byte[] ? ((byte[]) reply.value).length + " bytes" : reply.value);
    }

    private static String host(Activity activity, JSONObject json) throws Exception {
        switch (json.getString("host")) {
            case "download":
                return download(activity, json.getLong("downloadId"));
            case "installer":
                installer(activity, json.getInt("resultCode"));
                return "installer answered " + json.getInt("resultCode");
            case "video":
                video(json.getString("path"), json.getInt("width"), json.getInt("height"), json.optInt("rotation"),
                        json.getLong("durationMs"), json.optInt("audioChannels"));
                return "video " + json.getString("path");
            default:
                throw new IllegalArgumentException("no such host step: " + json);
        }
    }

    /** The download manager fetches the request's uri to its destination and marks it successful. */
    public static String download(Activity activity, long id) throws Exception {
        DownloadManager manager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf(manager).getRequest(id));
        File destination = new File(request.getDestination().getPath());
        long size;
        try (InputStream in = new URL(request.getUri().toString()).openStream()) {
            size = Files.copy(in, destination.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        request.setTotalSize(size);
        request.setBytesSoFar(size);
        request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        return "download " + id + ": " + size + " bytes to " + destination;
    }

    /** The package installer answers the install activity. */
    public static void installer(Activity activity, int resultCode) {
        ShadowActivity shadow = shadowOf(activity);
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, resultCode, null);
    }

    /** The device's decoder knows the video at path, and its extractor its tracks. */
    public static void video(String path, int width, int height, int rotation, long durationMs, int audioChannels) {
        ShadowMediaDecoder.addVideo(path, width, height, rotation, durationMs, audioChannels > 0);
        DataSource source = DataSource.toDataSource(path);
        ShadowMediaExtractor.addTrack(source, MediaFormat.createVideoFormat("video/avc", width, height), new byte[0]);
        if (audioChannels > 0) {
            ShadowMediaExtractor.addTrack(source, MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, audioChannels),
                    new byte[0]);
        }
    }

    /** JSON numbers become Integer when they fit, as Flutter's codec gives them, else Long or Double. */
    private static Map<String, Object> map(JSONObject json) throws Exception {
        Map<String, Object> map = new HashMap<>();
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            map.put(key, value(json.get(key)));
        }
        return map;
    }

    private static Object value(Object value) {
        if (value instanceof Long && (Long) value == ((Long) value).intValue()) {
            return ((Long) value).intValue();
        }
        Matcher answer = ANSWER.matcher(value.toString());
        if (value instanceof String && answer.matches()) {
            return ((Map) answers.get(answer.group(1))).get(answer.group(2));
        }
        return value == JSONObject.NULL ? null : value;
    }
}
