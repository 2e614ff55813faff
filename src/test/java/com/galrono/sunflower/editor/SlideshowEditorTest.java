/*
 * Tests SlideshowEditor's MP4 and thumbnail output, using Robolectric native graphics so that real
 * bitmaps are encoded and decoded. Photos are solid-colour PNGs written to a temporary folder.
 * produce runs the editor, records every listener event and spins the main looper until production
 * ends. The results are read back with JCodec for frame count and colour, and with mp4parser for
 * tracks.
 */
package com.galrono.sunflower.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Looper;

import org.jcodec.api.FrameGrab;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.model.Picture;
import org.junit.Rule;
import org.mp4parser.boxes.iso14496.part14.ESDescriptorBox;
import org.mp4parser.muxer.Track;
import org.mp4parser.muxer.container.mp4.MovieCreator;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SlideshowEditorTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Holds "start", each progress int, then the complete flag and error joined as one string, in
     * arrival order.
     */
    private final List<Object> events = new ArrayList<Object>();
    private File out, thumb;

    private String photo(int color, int w, int h) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        File file = tmp.newFile();
        try (FileOutputStream stream = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        return file.getPath();
    }

    /**
     * Returns the last event, which is the completion string. When cancel is true, cancel is
     * called straight after production starts.
     */
    private Object produce(SlideshowEditor editor, boolean cancel) throws Exception {
        events.clear();
        out = new File(tmp.getRoot(), "v.mp4");
        thumb = new File(out + ".thumb");
        editor.produce(out.getPath(), thumb.getPath(), new SlideshowEditor.ProgressListener() {
            public void onStart() { events.add("start"); }
            public void onProgress(int progress) { events.add(progress); }
            public void onComplete(boolean complete, String error) { events.add(complete + " " + error); }
        });
        if (cancel)
            editor.cancel();
        // Idling the main looper delivers the listener calls posted there while the editor
        // finishes.
        while (editor.isProducing()) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return events.get(events.size() - 1);
    }

    /**
     * Reads the green channel's maximum over x 320 to 639 and y 560 to 639 of the thumbnail, whose
     * width is 640. A watermark there lifts it above 128, while a black photo alone stays under
     * 30.
     */
    private int cornerMax() {
        Bitmap bitmap = BitmapFactory.decodeFile(thumb.getPath());
        int max = 0;
        for (int x = 320; x < 640; x++)
            for (int y = 560; y < 640; y++)
                max = Math.max(max, Color.green(bitmap.getPixel(x, y)));
        return max;
    }

    private int[] chroma(FrameGrab grab, int frame) throws Exception {
        Picture p = grab.seekToFramePrecise(frame).getNativeFrame();
        // Index of the middle row's middle sample in the chroma planes 1 and 2. For example, a 4x4
        // plane gives 4 * 4 / 2 + 4 / 2 = 10, which is row 2, column 2.
        int centre = p.getPlaneWidth(1) * p.getPlaneHeight(1) / 2 + p.getPlaneWidth(1) / 2;
        return new int[] { p.getPlaneData(1)[centre], p.getPlaneData(2)[centre] };
    }

    @Test
    public void framesFollowDurationAndPhotoOrderWithProgressUpToFull() throws Exception {
        SlideshowEditor editor = new SlideshowEditor(Arrays.asList(photo(Color.RED, 80, 40), photo(Color.BLUE, 40, 80)), 2000);
        // With 2000 ms of video, 22 events are expected: start, 20 progress steps of 500 reaching
        // 10000, then completion.
        assertEquals("true null", produce(editor, false));
        assertEquals("start", events.get(0));
        assertEquals(22, events.size());
        for (int i = 1; i <= 20; i++)
            assertEquals(i * 500, events.get(i));

        FrameGrab grab = FrameGrab.createFrameGrab(NIOUtils.readableChannel(out));
        // 20 frames over 2000 ms. Frame 0 comes from the first photo (red) and frame 19 from the
        // last (blue), which the chroma signs tell apart.
        assertEquals(20, grab.getVideoTrack().getMeta().getTotalFrames());
        int[] first = chroma(grab, 0), last = chroma(grab, 19);
        assertTrue(first[1] > 50 && first[0] < 0); // red
        assertTrue(last[0] > 50 && last[1] < 0); // blue
        assertEquals(640, BitmapFactory.decodeFile(thumb.getPath()).getWidth());
        assertEquals(1, MovieCreator.build(out.getPath()).getTracks().size()); // no music, no sound
    }

    @Test
    public void musicIsTheSoundTrackCutToTheVideoAndMusicThatIsNoAudioFails() throws Exception {
        SlideshowEditor editor = new SlideshowEditor(Arrays.asList(photo(Color.RED, 64, 64)), 1000);
        // The 2 s tone must be cut to the 1 s video, within 0.05 s.
        editor.setMusic(new File(getClass().getResource("/tone.mp3").toURI()).getPath()); // 2 s
        assertEquals("true null", produce(editor, false));
        Track video = MovieCreator.build(out.getPath()).getTracks().get(0);
        Track sound = MovieCreator.build(out.getPath()).getTracks().get(1);
        sound.getSamples().get(0).getSampleEntry(); // each chunk names its sample description
        assertEquals("vide soun", video.getHandler() + " " + sound.getHandler());
        assertEquals(1.0, (double) sound.getDuration() / sound.getTrackMetaData().getTimescale(), 0.05);
        assertEquals(0x6B, sound.getSampleEntries().get(0).getBoxes(ESDescriptorBox.class).get(0)
                .getEsDescriptor().getDecoderConfigDescriptor().getObjectTypeIndication()); // MPEG-1 audio

        // A PNG passed as music is not audio, so production fails with the path in its message and
        // leaves neither file.
        String noAudio = photo(Color.RED, 8, 8);
        editor.setMusic(noAudio);
        assertEquals("false Cannot read the music " + noAudio, produce(editor, false));
        assertFalse(out.exists() || thumb.exists());
    }

    @Test
    public void watermarkIsDrawnOnlyWhenSet() throws Exception {
        SlideshowEditor editor = new SlideshowEditor(Arrays.asList(photo(Color.BLACK, 64, 64)), 100);
        editor.setWatermark("Pixgram");
        assertEquals("true null", produce(editor, false));
        assertTrue(cornerMax() > 128);
        editor.setWatermark(null);
        produce(editor, false);
        assertTrue(cornerMax() < 30);
    }

    @Test
    public void cancelAndUnreadablePhotoFailWithTheirMessageAndLeaveNoFiles() throws Exception {
        // 15 seconds of video, so the cancel issued right after start arrives before production
        // finishes.
        SlideshowEditor editor = new SlideshowEditor(Arrays.asList(photo(Color.GREEN, 64, 64)), 15000);
        assertEquals("false errcode: cancel", produce(editor, true));
        assertFalse(out.exists() || thumb.exists());
        String missing = new File(tmp.getRoot(), "none.jpg").getPath();
        // A path that was never written fails as an unreadable photo, again leaving neither file.
        assertEquals("false Cannot read the photo " + missing, produce(new SlideshowEditor(Arrays.asList(missing), 1000), false));
        assertFalse(out.exists() || thumb.exists());
    }
}
