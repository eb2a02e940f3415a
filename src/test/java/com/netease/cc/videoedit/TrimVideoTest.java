/*
 * Checks TrimVideo's native media operations against real files. A @BeforeClass step makes short
 * clips with the ffmpeg command-line tool in a temp directory, and ffprobe then reads back the
 * duration and stream types of each output. Tests depend on clips a, b, c, silent and tone having
 * the lengths set there, and they write every output into the same directory.
 */
package com.netease.cc.videoedit;

import static org.junit.Assert.*;

import android.os.Environment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** All TrimVideo tests stay in this one class and config, so the native library loads once. */
@RunWith(RobolectricTestRunner.class)
public class TrimVideoTest {

    private static File dir;
    private final TrimVideo trimVideo = new TrimVideo();

    /**
     * Merges stderr into stdout and fails with that text as the message on a nonzero exit. It
     * returns the trimmed output.
     */
    private static String run(String... command) throws Exception {
        Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
        // All output is read before waitFor, so the child cannot stall on a full pipe.
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
        assertEquals(out, 0, p.waitFor());
        return out;
    }

    /** A clip of the given seconds: testsrc video, and a sine tone unless silent. */
    private static String clip(String name, int seconds, boolean sound) throws Exception {
        String path = new File(dir, name).getPath();
        // The lavfi testsrc input gives a 160x120 video at 10 frames per second for the given
        // length.
        List<String> c = new ArrayList<>(Arrays.asList("ffmpeg", "-nostdin", "-v", "error", "-y", "-f", "lavfi",
                "-i", "testsrc=size=160x120:rate=10:duration=" + seconds));
        // A second lavfi input adds a 440 Hz tone of the same length, giving the file an audio
        // stream.
        if (sound) c.addAll(Arrays.asList("-f", "lavfi", "-i", "sine=frequency=440:duration=" + seconds));
        c.addAll(Arrays.asList("-pix_fmt", "yuv420p", path));
        run(c.toArray(new String[0]));
        return path;
    }

    /**
     * The nw=1:nk=1 writer prints only the value, so the output parses directly as seconds.
     */
    private static double duration(String path) throws Exception {
        return Double.parseDouble(run("ffprobe", "-v", "error", "-show_entries", "format=duration",
                "-of", "default=nw=1:nk=1", path));
    }

    private static String streams(String path) throws Exception {
        // Each stream's type is printed on its own line. Joining them with spaces gives strings
        // such as "video audio".
        return run("ffprobe", "-v", "error", "-show_entries", "stream=codec_type", "-of", "default=nw=1:nk=1",
                path).replace('\n', ' ');
    }

    @BeforeClass
    public static void media() throws Exception {
        dir = Files.createTempDirectory("trimvideo").toFile();
        clip("a.mp4", 3, true);
        clip("b.mp4", 1, true);
        clip("c.mp4", 2, true);
        clip("silent.mp4", 3, false);
        // An audio-only file, 1 s of 880 Hz, used as the added track.
        run("ffmpeg", "-nostdin", "-v", "error", "-y", "-f", "lavfi", "-i", "sine=frequency=880:duration=1",
                new File(dir, "tone.m4a").getPath());
    }

    private static String path(String name) {
        return new File(dir, name).getPath();
    }

    @Test
    public void trimCutsMilliseconds() throws Exception {
        // From the 3 s clip, with both times set to 1000 ms, the output is about 1 s (within 0.15
        // s).
        assertEquals(0, trimVideo.trim(path("a.mp4"), path("trim.mp4"), 1000, 1000));
        assertEquals(1.0, duration(path("trim.mp4")), 0.15);
        // A missing input gives a nonzero code rather than an exception.
        assertNotEquals(0, trimVideo.trim(path("missing.mp4"), path("trim2.mp4"), 0, 1000));
    }

    @Test
    public void addaudioAddsTheAudioTrack() throws Exception {
        assertEquals(0, trimVideo.addaudio(path("silent.mp4"), path("tone.m4a"), path("added.mp4")));
        assertEquals("video audio", streams(path("added.mp4")));
    }

    @Test
    public void mixAudioTakesEveryConfigKey() throws Exception {
        JSONObject config = new JSONObject().put("video_path", path("a.mp4")).put("audio_path", path("tone.m4a"))
                .put("save_path", path("mixed.mp4")).put("start_time", 500).put("end_time", 2500)
                .put("video_volume", 0.5).put("audio_volume", 1.0).put("loop", 2);
        assertEquals(0, trimVideo.mixAudio(config));
        assertEquals("video audio", streams(path("mixed.mp4")));
        // The output lasts 3 s, as long as a.mp4, and not the 2 s between start_time and end_time.
        assertEquals(3.0, duration(path("mixed.mp4")), 0.15);

        config.remove("loop");
        config.put("save_path", path("mixed2.mp4"));
        assertEquals(0, trimVideo.mixAudio(config));
        // With loop removed the call still returns 0 but writes no file.
        assertFalse(new File(path("mixed2.mp4")).exists());
    }

    @Test
    public void mergeVideoListJoinsInOrder() throws Exception {
        ArrayList<String> list = new ArrayList<>(Arrays.asList(path("a.mp4"), path("b.mp4"), path("c.mp4")));
        assertTrue(trimVideo.mergeVideoList(list, path("merged.mp4"), 0));
        // 3 s + 1 s + 2 s of clips make about 6 s.
        assertEquals(6.0, duration(path("merged.mp4")), 0.2);
        assertEquals("video audio", streams(path("merged.mp4")));

        assertTrue(trimVideo.mergeVideoList(list, path("mute.mp4"), TrimVideo.MERGE_FLAG_NO_AUDIO));
        assertEquals("video", streams(path("mute.mp4")));

        // A single clip is refused, and no output file is left behind.
        assertFalse(trimVideo.mergeVideoList(new ArrayList<>(list.subList(0, 1)), path("one.mp4"), 0));
        assertFalse(new File(path("one.mp4")).exists());
    }

    @Test
    public void deletesOnlyFiles() throws Exception {
        File first = new File(dir, "tmp1"), second = new File(dir, "tmp2");
        assertTrue(first.createNewFile() && second.createNewFile());
        trimVideo.deleteTempFile(new ArrayList<>(Arrays.asList(first.getPath(), second.getPath())));
        assertFalse(first.exists() || second.exists());
        // A directory is not deleted, and false is returned.
        assertFalse(trimVideo.deleteFile(dir.getPath()));
        assertTrue(dir.isDirectory());
        // The file was already removed above, so deleteFile returns false.
        assertFalse(trimVideo.deleteFile(first.getPath()));
        assertEquals(Environment.getExternalStorageDirectory().getAbsolutePath(), trimVideo.getSDCartPath());
    }
}
