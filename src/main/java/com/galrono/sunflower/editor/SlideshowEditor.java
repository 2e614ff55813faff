package com.galrono.sunflower.editor;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;

import com.galrono.sunflower.SunflowerUtils;

import org.jcodec.api.SequenceEncoder;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.io.SeekableByteChannel;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.jcodec.common.model.Rational;
import org.mp4parser.Container;
import org.mp4parser.boxes.iso14496.part12.SampleToChunkBox;
import org.mp4parser.boxes.iso14496.part14.ESDescriptorBox;
import org.mp4parser.muxer.FileDataSourceImpl;
import org.mp4parser.muxer.Movie;
import org.mp4parser.muxer.Track;
import org.mp4parser.muxer.builder.DefaultMp4Builder;
import org.mp4parser.muxer.container.mp4.MovieCreator;
import org.mp4parser.muxer.tracks.ClippedTrack;
import org.mp4parser.muxer.tracks.MP3TrackImpl;
import org.mp4parser.tools.Path;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;

/**
 * The timeline of a slideshow and its production: an H.264 MP4 (JCodec) of 640x640 frames at
 * 10 per second, each photo shown in turn for an equal share of the duration, with the watermark
 * text in the lower right corner when one is set, and a JPEG thumbnail of the first frame.
 * The music (MP3, or AAC in an .m4a or .mp4 file) becomes the video's sound track, cut to the
 * video's length; JCodec writes no compressed audio, so mp4parser muxes it.
 */
public class SlideshowEditor {
    public static final long DEFAULT_DURATION = 15000;
    public static final String ERROR_CANCEL = "errcode: cancel";
    static final int SIZE = 640;
    static final int FPS = 10;

    /** Called on the main thread; progress runs from 0 to 10000. */
    public interface ProgressListener {
        void onStart();

        void onProgress(int progress);

        void onComplete(boolean complete, String errorMessage);
    }

    /** A title card: its text and how long (ms) it shows; the editor has none unless set. */
    public static class Title {
        public final String text;
        public final long duration;

        public Title(String text, long duration) {
            this.text = text;
            this.duration = duration;
        }
    }

    private final List<String> images;
    private final long duration;
    private final Title title = new Title("", 0);
    private String music;
    private String watermark;
    private volatile boolean producing;
    private volatile boolean cancelled;
    private final Handler handler = new Handler(Looper.getMainLooper());

    /** images: the paths of the photos in order; duration: of the whole video, in ms. */
    public SlideshowEditor(List<String> images, long duration) {
        this.images = new ArrayList<String>(images);
        this.duration = duration;
    }

    public int getPhotoCount() {
        return images.size();
    }

    public long getDuration() {
        return duration;
    }

    public Title getTitle() {
        return title;
    }

    public String getMusic() {
        return music;
    }

    public void setMusic(String path) {
        music = path;
    }

    public String getWatermark() {
        return watermark;
    }

    public void setWatermark(String text) {
        watermark = text;
    }

    public boolean isProducing() {
        return producing;
    }

    /** Stops a running production, which then completes with ERROR_CANCEL. */
    public void cancel() {
        cancelled = true;
    }

    /** Writes the video to outPath and the thumbnail to thumbPath on a thread of its own. */
    public void produce(final String outPath, final String thumbPath, final ProgressListener listener) {
        producing = true;
        cancelled = false;
        listener.onStart();
        new Thread(new Runnable() {
            @Override
            public void run() {
                String error = null;
                try {
                    encode(outPath, thumbPath, listener);
                    if (music != null && !music.isEmpty())
                        addMusic(outPath);
                } catch (Exception e) {
                    error = e.getMessage() != null ? e.getMessage() : e.toString();
                    new File(outPath).delete();
                    new File(thumbPath).delete();
                }
                final String errorMessage = error;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        producing = false;
                        listener.onComplete(errorMessage == null, errorMessage);
                    }
                });
            }
        }).start();
    }

    private void encode(String outPath, String thumbPath, final ProgressListener listener) throws IOException {
        int count = images.size();
        // At least one frame a photo; photo i fills frames i*total/count up to (i+1)*total/count.
        int total = (int) Math.max(count, duration * FPS / 1000);
        Bitmap frame = Bitmap.createBitmap(SIZE, SIZE, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(frame);
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        paint.setTextSize(SIZE / 20f);
        paint.setTextAlign(Paint.Align.RIGHT);
        Picture picture = Picture.create(SIZE, SIZE, ColorSpace.RGB);
        int[] pixels = new int[SIZE * SIZE];
        SeekableByteChannel out = NIOUtils.writableChannel(new File(outPath));
        try {
            SequenceEncoder encoder = SequenceEncoder.createWithFps(out, Rational.R(FPS, 1));
            int done = 0;
            for (int i = 0; i < count; i++) {
                Bitmap photo = BitmapFactory.decodeFile(images.get(i));
                if (photo == null)
                    throw new IOException("Cannot read the photo " + images.get(i));
                Matrix matrix = new Matrix();
                matrix.setRectToRect(new RectF(0, 0, photo.getWidth(), photo.getHeight()),
                        new RectF(0, 0, SIZE, SIZE), Matrix.ScaleToFit.CENTER);
                canvas.drawColor(Color.BLACK);
                canvas.drawBitmap(photo, matrix, paint);
                photo.recycle();
                if (watermark != null && !watermark.isEmpty())
                    canvas.drawText(watermark, SIZE - SIZE / 40f, SIZE - SIZE / 40f, paint);
                if (i == 0)
                    writeThumbnail(frame, thumbPath);
                // JCodec's RGB planes hold each 0..255 sample less 128.
                frame.getPixels(pixels, 0, SIZE, 0, 0, SIZE, SIZE);
                byte[] rgb = picture.getPlaneData(0);
                for (int p = 0; p < pixels.length; p++) {
                    rgb[3 * p] = (byte) (Color.red(pixels[p]) - 128);
                    rgb[3 * p + 1] = (byte) (Color.green(pixels[p]) - 128);
                    rgb[3 * p + 2] = (byte) (Color.blue(pixels[p]) - 128);
                }
                for (int end = (i + 1) * total / count; done < end; done++) {
                    if (cancelled)
                        throw new CancellationException(ERROR_CANCEL);
                    encoder.encodeNativeFrame(picture);
                    final int progress = (done + 1) * 10000 / total;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onProgress(progress);
                        }
                    });
                }
            }
            encoder.finish();
        } finally {
            NIOUtils.closeQuietly(out);
        }
    }

    private void addMusic(String outPath) throws IOException {
        Movie movie = MovieCreator.build(outPath);
        Track video = movie.getTracks().get(0), sound = null;
        try {
            if (music.toLowerCase().endsWith(".mp3")) {
                FileDataSourceImpl source = new FileDataSourceImpl(music);
                // mp4parser reads the first frame at the source's position, so a leading ID3v2 tag is passed over.
                ByteBuffer header = ByteBuffer.allocate(10);
                source.read(header);
                long start = 0;
                if (header.get(0) == 'I' && header.get(1) == 'D' && header.get(2) == '3') {
                    for (int i = 6; i < 10; i++)
                        start = start << 7 | header.get(i) & 0x7f;
                    start += (header.get(5) & 0x10) != 0 ? 20 : 10;
                }
                source.position(start);
                sound = new MP3TrackImpl(source);
                // mp4parser leaves the MP3 decoder description's buffer at its end, which writes it empty.
                sound.getSampleEntries().get(0).getBoxes(ESDescriptorBox.class).get(0).getData().rewind();
            } else {
                for (Track track : MovieCreator.build(music).getTracks())
                    if (sound == null && "soun".equals(track.getHandler()))
                        sound = track;
            }
        } catch (Exception e) {
            SunflowerUtils.Logger.logException("SlideshowEditor", "music " + music, e);
        }
        if (sound == null)
            throw new IOException("Cannot read the music " + music);
        // The sound samples that end within the video's length.
        long[] durations = sound.getSampleDurations();
        double length = (double) video.getDuration() / video.getTrackMetaData().getTimescale();
        long end = (long) (length * sound.getTrackMetaData().getTimescale()), time = 0;
        int samples = 0;
        while (samples < durations.length && time + durations[samples] <= end)
            time += durations[samples++];
        movie.addTrack(new ClippedTrack(sound, 0, samples));
        File muxed = new File(outPath + ".mux");
        FileOutputStream stream = new FileOutputStream(muxed);
        try {
            Container mp4 = new DefaultMp4Builder().build(movie);
            // mp4parser's MP3 samples name no sample description, so their chunks are pointed at the first.
            for (SampleToChunkBox stsc : Path.<SampleToChunkBox>getPaths(mp4, "moov/trak/mdia/minf/stbl/stsc"))
                for (SampleToChunkBox.Entry entry : stsc.getEntries())
                    entry.setSampleDescriptionIndex(Math.max(1, entry.getSampleDescriptionIndex()));
            mp4.writeContainer(stream.getChannel());
        } finally {
            stream.close();
            video.close();
            sound.close();
        }
        if (!muxed.renameTo(new File(outPath)))
            throw new IOException("Cannot write the video " + outPath);
    }

    private static void writeThumbnail(Bitmap frame, String path) throws IOException {
        OutputStream stream = new FileOutputStream(path);
        try {
            frame.compress(Bitmap.CompressFormat.JPEG, 80, stream);
        } finally {
            stream.close();
        }
    }
}
