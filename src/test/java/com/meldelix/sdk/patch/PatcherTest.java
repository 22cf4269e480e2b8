package com.meldelix.sdk.patch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.TextView;

import com.meldelix.looney.R;
import com.meldelix.sdk.patch.host.PatchHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;

import biz.eatsleepplay.toonrunner.Game;
import biz.eatsleepplay.toonrunner.PatchingUtils;

/**
 * The content patcher from the Game start, against the patch host stand-in: patch, errors and
 * retry, pause, resume and cancel, the deferred patch, and the purges.
 */
@RunWith(RobolectricTestRunner.class)
public class PatcherTest {
    /**
     * Rebuilt by startGame; tearDown destroys the last one.
     */
    private ActivityController<Game> mGame;
    private PatchHost mHost;
    private File mHostFolder;
    private Context mContext;
    private Recorder mRecorder;

    /** The game's own listener, recording what it hears. */
    static class Recorder extends PatchingUtils {
        /**
         * Synchronized because patcher threads add events while the test thread counts them.
         */
        final List<String> mEvents = Collections.synchronizedList(new ArrayList<String>());

        Recorder(Context context) {
            super(context);
        }

        @Override
        public void onPatchingProgressUpdate(String localPath, int current, int total, boolean newFile) {
            // super keeps the game's own handling. The check on Game.LooneyLocalization after
            // completion depends on the game having read the patched strings in.
            super.onPatchingProgressUpdate(localPath, current, total, newFile);
            mEvents.add("progress " + localPath + " " + newFile);
        }

        @Override
        public void onPatchingComplete(int patchSize) {
            super.onPatchingComplete(patchSize);
            mEvents.add("complete");
        }

        @Override
        public void onPatchingError(PatcherError patchingError) {
            mEvents.add("error " + patchingError.getErrorType() + " " + patchingError.getMessage());
        }

        @Override
        public void onPatcherCancelled() {
            mEvents.add("cancelled");
        }

        @Override
        public void onDeferredPatchApplied() {
            mEvents.add("applied");
        }

        int count(String prefix) {
            int count = 0;
            // Iterates over a copy, because walking a synchronized list without its lock can fail
            // while another thread adds.
            for (String event : new ArrayList<String>(mEvents)) {
                count += event.startsWith(prefix) ? 1 : 0;
            }
            return count;
        }

        /** Waits until the count of events starting with prefix reaches count. */
        void await(String prefix, int count) throws InterruptedException {
            // Waits at most 200 × 50 ms = 10 s. The count must then equal the target, so an extra
            // event fails the test too.
            for (int i = 0; i < 200 && count(prefix) < count; i++) {
                Thread.sleep(50);
            }
            assertEquals(prefix + " events", count, count(prefix));
        }
    }

    @Before
    public void setUp() throws Exception {
        // Reset here as well as in tearDown, because the singleton keeps state from anything that
        // ran earlier in the same JVM.
        resetPatcher();
        mContext = RuntimeEnvironment.getApplication();
        mHostFolder = Files.createTempDirectory("patchhost").toFile();
        mHost = new PatchHost(mHostFolder);
        // Game reads this static when it starts, so it must be set before startGame.
        Game.sPatchTocUrl = mHost.getUrl("index.toc");
        mRecorder = new Recorder(mContext);
        Patcher.INSTANCE.init(mContext, mRecorder);
    }

    @After
    public void tearDown() throws Exception {
        if (mGame != null) {
            mGame.destroy();
        }
        // Cancel first so the resume frees a paused run only to end it; a test that paused would
        // otherwise leave the singleton paused. The deferred flag lives on the singleton too.
        Patcher.INSTANCE.cancel();
        Patcher.INSTANCE.resume();
        Patcher.INSTANCE.setDeferredCleanUp(false);
        mHost.stop();
        Game.sPatchTocUrl = null;
        resetPatcher();
    }

    /** The Patcher and the patch root outlive a test: drop the test's context, listener and pool. */
    private static void resetPatcher() throws Exception {
        // Shut the pool down before dropping it, so its threads stop taking tasks that would reach
        // the next test's host. These names must match Patcher's private fields, or
        // getDeclaredField throws.
        ExecutorService pool = (ExecutorService) field(Patcher.class, "mThreadPool").get(Patcher.INSTANCE);
        if (pool != null) {
            pool.shutdown();
        }
        for (String name : new String[] {"mContext", "mListener", "mAbsoluteRoot", "mThreadPool"}) {
            field(Patcher.class, name).set(Patcher.INSTANCE, null);
        }
        // sPatchRoot is static, so the target is null.
        field(PatchingUtils.class, "sPatchRoot").set(null, null);
    }

    private static Field field(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    private void startGame() {
        if (mGame != null) {
            mGame.destroy();
        }
        mGame = Robolectric.buildActivity(Game.class).setup();
    }

    /** Puts a file on the host under its MD5 name, as the TOC names files; returns its TOC line. */
    private String serve(String path, String content) throws Exception {
        byte[] bytes = content.getBytes(StandardCharsets.UTF_8);
        // %032x pads to 32 hex digits, because BigInteger drops leading zeros; signum 1 keeps it
        // non-negative. A digest starting 0x0f gives "0f…" and not "f…".
        String md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(bytes)));
        // A TOC line is md5, tab, path, tab, byte length, newline. "ay" gives "<md5>\ta.txt\t2\n".
        String line = md5 + "\t" + path + "\t" + bytes.length + "\n";
        Files.write(new File(mHostFolder, hostName(line)).toPath(), bytes);
        return line;
    }

    /** The host's name of a TOC line's file. */
    private static String hostName(String line) {
        String[] fields = line.split("\t");
        // The host name is the md5 plus the path's extension: "sub/b.txt" gives "<md5>.txt". A
        // path without a dot makes substring(-1) throw, so every served path needs one.
        return fields[0] + fields[1].substring(fields[1].lastIndexOf('.'));
    }

    private void writeToc(String name, String... lines) throws Exception {
        // Each line already ends in a newline, so they are joined with nothing between them.
        Files.write(new File(mHostFolder, name).toPath(), String.join("", lines).getBytes(StandardCharsets.UTF_8));
    }

    private File patched(String path) {
        // Patched files sit under filesDir/patch. Progress events name them as "/patch/<path>".
        return new File(mContext.getFilesDir(), "patch/" + path);
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    private int requests(String path) {
        return Collections.frequency(mHost.getRequests(), path);
    }

    /** Waits until the host was asked count times for the path, and a little more. */
    private void awaitRequests(String path, int count) throws InterruptedException {
        for (int i = 0; i < 200 && requests(path) < count; i++) {
            Thread.sleep(50);
        }
        // The extra 300 ms gives a request that would follow time to arrive, so a later check can
        // show that nothing more was fetched.
        Thread.sleep(300);
    }

    @Test
    public void patchDownloadsChangedFilesOnceAndTheGameReadsPatchedStrings() throws Exception {
        // A relative path, so the test must run with the module folder as its working directory.
        String english = new String(Files.readAllBytes(new File("src/main/assets/data/localeXML/en_US.xml").toPath()), StandardCharsets.UTF_8);
        String locale = serve("data/localeXML/en_US.xml", english.replace("Looney Runner", "Looney Patched"));
        String nested = serve("sub/b.txt", "bee");
        // A TOC served as a file whose content is the nested file's line; it is fetched once, like
        // any file.
        String more = serve("sub/more.toc", nested);
        // A blank line between entries is passed over
        writeToc("index.toc", locale, "\n", more);

        startGame();
        mRecorder.await("complete", 1);
        assertEquals("bee", read(patched("sub/b.txt")));
        assertTrue(read(patched("data/localeXML/en_US.xml")).contains("Looney Patched"));
        assertTrue(mRecorder.mEvents.contains("progress /patch/data/localeXML/en_US.xml true"));
        assertTrue(mRecorder.mEvents.contains("progress /patch/sub/b.txt true"));
        assertEquals(Arrays.asList(1, 1, 1, 1), Arrays.asList(requests("index.toc"), requests(hostName(locale)),
                requests(hostName(more)), requests(hostName(nested))));
        // The game's listener read the patched strings in
        assertEquals("Looney Patched", Game.LooneyLocalization.Translate("Title"));

        // Next launch: the screen shows the patched string; only the TOC is fetched again
        startGame();
        assertEquals("Looney Patched", ((TextView) mGame.get().findViewById(R.id.game_title)).getText().toString());
        mRecorder.await("complete", 2);
        // 4 requests from the first launch plus this launch's one TOC request.
        assertEquals(5, mHost.getRequests().size());
        assertEquals(2, requests("index.toc"));
    }

    @Test
    public void missingFileReachesErrorAndRetryFinishesThePatch() throws Exception {
        String a = serve("a.txt", "ay");
        String b = serve("b.txt", "bee");
        // The TOC still lists b, but the host no longer has its file.
        new File(mHostFolder, hostName(b)).delete();
        writeToc("index.toc", a, b);

        startGame();
        mRecorder.await("error", 1);
        assertEquals("error PROCESSING_ERROR /patch/b.txt", mRecorder.mEvents.get(mRecorder.mEvents.size() - 1));
        // The first try and three retries
        assertEquals(4, requests(hostName(b)));
        assertFalse(patched("b.txt").exists());
        // The error ends the run (all or nothing) and a retry is offered; the run's other
        // download is let finish first, as the retry reuses the run's identity
        Thread.sleep(500);
        assertTrue(Patcher.INSTANCE.shouldRetryPatching());

        // The file is there now; the error dropped the listener, so the game hands it in again
        serve("b.txt", "bee");
        Patcher.INSTANCE.init(mContext, mRecorder);
        assertTrue(Patcher.INSTANCE.retryPatching());
        mRecorder.await("complete", 1);
        assertEquals("ay", read(patched("a.txt")));
        assertEquals("bee", read(patched("b.txt")));
    }

    @Test
    public void pauseHoldsThePatchUntilResumeAndCancelStopsIt() throws Exception {
        writeToc("index.toc", serve("a.txt", "ay"));
        Patcher.INSTANCE.pause();
        startGame();
        awaitRequests("index.toc", 1);
        // While paused, only the TOC is fetched.
        assertEquals(Arrays.asList("index.toc"), mHost.getRequests());
        Patcher.INSTANCE.resume();
        mRecorder.await("complete", 1);
        assertEquals("ay", read(patched("a.txt")));

        // A changed file, paused again and cancelled: nothing is fetched and the old file stays
        String changed = serve("a.txt", "ay again");
        writeToc("index.toc", changed);
        Patcher.INSTANCE.pause();
        startGame();
        awaitRequests("index.toc", 2);
        Patcher.INSTANCE.cancel();
        Patcher.INSTANCE.resume();
        // Gives the cancelled run time to end before the counts are read.
        Thread.sleep(300);
        assertEquals(1, mRecorder.count("cancelled"));
        assertEquals(0, requests(hostName(changed)));
        assertEquals("ay", read(patched("a.txt")));

        // Paused, cancelled and patched anew before the resume: only the new run goes on, and ends
        Patcher.INSTANCE.pause();
        startGame();
        awaitRequests("index.toc", 3);
        Patcher.INSTANCE.cancel();
        Patcher.INSTANCE.init(mContext, mRecorder);
        startGame();
        awaitRequests("index.toc", 4);
        Patcher.INSTANCE.resume();
        mRecorder.await("complete", 2);
        assertEquals("ay again", read(patched("a.txt")));
    }

    @Test
    public void deferredPatchIsMovedIntoPlaceOnNextLaunch() throws Exception {
        File stale = patched("old.txt");
        stale.getParentFile().mkdirs();
        Files.write(stale.toPath(), "old".getBytes(StandardCharsets.UTF_8));
        writeToc("index.toc", serve("a.txt", "ay"));
        // With deferred clean-up, patched files are written with a "._zfp" suffix and moved into
        // place on the next launch.
        Patcher.INSTANCE.setDeferredCleanUp(true);

        startGame();
        mRecorder.await("complete", 1);
        assertFalse(patched("a.txt").exists());
        assertTrue(patched("a.txt._zfp").exists());

        // The next launch applies it: the file moves into place and what the patch did not name goes
        Game.sPatchTocUrl = null;
        startGame();
        assertEquals(1, mRecorder.count("applied"));
        assertEquals("ay", read(patched("a.txt")));
        assertFalse(patched("a.txt._zfp").exists());
        assertFalse(stale.exists());
        // Applied once only
        startGame();
        assertEquals(1, mRecorder.count("applied"));
    }

    @Test
    public void purgesRemoveWhatTheyName() throws Exception {
        String locale = "data/localeXML/en_US.xml";
        writeToc("index.toc", serve("a.txt", "ay"), serve("sub/b.txt", "bee"), serve(locale, read(new File("src/main/assets/" + locale))));
        startGame();
        mRecorder.await("complete", 1);

        // "*.txt" also matches the nested sub/b.txt, but not the .xml or the stored index.toc.
        Patcher.INSTANCE.purgePatchedFiles(Arrays.asList("*.txt"));
        assertFalse(patched("a.txt").exists());
        assertFalse(patched("sub/b.txt").exists());
        assertTrue(patched(locale).exists());
        assertTrue(patched("index.toc").exists());

        // After a finished patch the files the TOC listed stay and any other goes
        Files.write(patched("stray.txt").toPath(), new byte[1]);
        Patcher.INSTANCE.purgeUnreferencedPatcherFiles();
        assertTrue(patched(locale).exists());
        assertFalse(patched("stray.txt").exists());
    }
}
