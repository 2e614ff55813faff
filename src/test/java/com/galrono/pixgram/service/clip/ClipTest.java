/*
 * Tests that clips saved through Clip's static asynchronous API load back newest first and can be
 * deleted along with their files. Each call reports through a TaskCallback, which Result records.
 * Result.await then polls while draining the main looper, so completions posted there get
 * delivered. The tests also rely on Clip.getLoadedClips holding the list from the last load, which
 * save and delete then update.
 */
package com.galrono.pixgram.service.clip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.galrono.pixgram.service.task.TaskCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ClipTest {

    /**
     * Records one callback run: onStart sets started, and onComplete stores the value and the
     * error message and sets done.
     */
    static class Result<T> implements TaskCallback<T> {
        boolean started, done;
        T value;
        String error;

        public void onStart() { started = true; }
        public void onProgress(Long... values) { }
        public void onComplete(T retValue, String errorMessage) { value = retValue; error = errorMessage; done = true; }

        /**
         * Requires onStart to have run already, inside the Clip call itself. It then polls up to
         * 500 times at 10 ms each, about 5 seconds, idling the main looper every round so that a
         * completion posted there runs. The value is returned even when an error message was set.
         */
        T await() throws InterruptedException {
            assertTrue(started);
            for (int i = 0; i < 500 && !done; i++) {
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertTrue(done);
            return value;
        }
    }

    private List<Clip> load() throws InterruptedException {
        Result<List<Clip>> loaded = new Result<List<Clip>>();
        // With all four leading arguments null, the tests expect every saved clip back, starting
        // from none.
        Clip.loadClips(null, null, null, null, loaded);
        return loaded.await();
    }

    private Clip save(String name) throws Exception {
        File dir = RuntimeEnvironment.getApplication().getFilesDir();
        // The thumbnail path is the video path plus ".thumb", which the loaded clip reports as a
        // file URI of that path.
        File video = new File(dir, name + ".mp4"), thumb = new File(dir, name + ".mp4.thumb");
        video.createNewFile();
        thumb.createNewFile();
        Result<Clip> saved = new Result<Clip>();
        // The clip goes in with id 0; the clip handed back by the callback must carry a new
        // positive id, distinct per save.
        Clip.save(new Clip(0, "", video.getPath(), thumb.getPath(), 3, 6000, new Date(), new ArrayList<>()), saved);
        return saved.await();
    }

    @Test
    public void savedClipsLoadNewestFirstUnderTheirIds() throws Exception {
        assertEquals(0, load().size());
        Clip first = save("a"), second = save("b");
        assertTrue(first.getId() > 0 && second.getId() != first.getId());
        // The newest clip's position equals its id.
        assertEquals(second.getId(), second.getPosition());
        // the loaded list follows the save, so the browser finds the new clip by its id
        assertEquals(second, Clip.getLoadedClips().get(0));

        List<Clip> clips = load();
        assertEquals(2, clips.size());
        // Newest first: "b" was saved after "a", so it loads at index 0.
        assertEquals(second.getId(), clips.get(0).getId());
        assertEquals(first.getMediaPath(), clips.get(1).getMediaPath());
        assertEquals("file://" + first.getMediaPath() + ".thumb", clips.get(1).getThumbnailPath());
        assertEquals(0, clips.get(1).getPhotos().size());
        assertEquals(first.getCreateDate(), clips.get(1).getCreateDate());
    }

    @Test
    public void deleteRemovesTheClipAndItsFilesAndAnswersFalseOnceGone() throws Exception {
        Clip kept = save("k"), gone = save("g");
        // Loading fills getLoadedClips, so the deletion can be checked against that list shrinking
        // from 2 to 1.
        load();

        Result<Boolean> deleted = new Result<Boolean>();
        Clip.deleteClip(gone, deleted);
        assertEquals(Boolean.TRUE, deleted.await());
        assertFalse(new File(gone.getMediaPath()).exists());
        assertFalse(new File(gone.getMediaPath() + ".thumb").exists());
        assertTrue(new File(kept.getMediaPath()).exists());
        assertEquals(1, Clip.getLoadedClips().size());
        assertEquals(kept.getId(), load().get(0).getId());

        Result<Boolean> again = new Result<Boolean>();
        // The clip's files and entry are already gone, so a second delete must answer FALSE rather
        // than fail.
        Clip.deleteClip(gone, again);
        assertEquals(Boolean.FALSE, again.await());
    }
}
