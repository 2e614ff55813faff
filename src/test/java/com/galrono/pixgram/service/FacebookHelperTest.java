package com.galrono.pixgram.service;

import static com.galrono.pixgram.SocialStandIn.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Parcel;

import com.facebook.Session;
import com.galrono.mediapicker.model.facebook.FacebookAlbum;
import com.galrono.pixgram.SocialStandIn;
import com.galrono.pixgram.service.photo.Album;
import com.galrono.pixgram.service.photo.Photo;
import com.galrono.pixgram.service.task.TaskCallback;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class FacebookHelperTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    private SocialStandIn standIn;
    private Activity activity;

    /**
     * Keeps the value and error from onComplete and sets done only after both are stored. onStart
     * and onProgress are ignored.
     */
    static class Answer<T> implements TaskCallback<T> {
        boolean done;
        T value;
        String error;

        public void onStart() {}

        public void onProgress(Long... values) {}

        public void onComplete(T retValue, String errorMessage) {
            value = retValue;
            error = errorMessage;
            done = true;
        }
    }

    @Before
    public void setUp() throws Exception {
        standIn = new SocialStandIn(temp.getRoot(), true);
        activity = Robolectric.setupActivity(Activity.class);
    }

    @After
    public void tearDown() {
        FacebookHelper.logout();
        standIn.server.stop();
    }

    @Test
    public void afterSignInTheAlbumsAndAnAlbumsPhotosLoad() throws Exception {
        // With UI allowed, openSession returns false here, yet it leaves an active session that
        // isSessionValid accepts.
        assertFalse(FacebookHelper.openSession(activity, true));
        assertTrue(FacebookHelper.isSessionValid(Session.getActiveSession()));
        Answer<ArrayList<Album>> answer = new Answer<ArrayList<Album>>();
        FacebookHelper.fetchAlbums(answer);
        waitFor(() -> answer.done);
        ArrayList<Album> albums = answer.value;
        assertEquals(2, albums.size());
        assertEquals("Family", albums.get(0).getName());
        assertEquals(standIn.fileUrl("facebook/Family/dinner.png"), albums.get(0).getCoverPath());
        assertEquals(2, albums.get(1).getPhotoCount());

        // As the picker hands an album to the photo grid.
        Parcel parcel = Parcel.obtain();
        // Writing the album to a Parcel and reading it back checks that it returns as a
        // FacebookAlbum. setDataPosition(0) rewinds the parcel first; otherwise the read would
        // start after the written data.
        parcel.writeParcelable(albums.get(1), 0);
        parcel.setDataPosition(0);
        Album holidays = parcel.readParcelable(Album.class.getClassLoader());
        assertTrue(holidays instanceof FacebookAlbum);
        Answer<ArrayList<Photo>> photos = new Answer<ArrayList<Photo>>();
        holidays.loadPhotos(photos);
        waitFor(() -> photos.done);
        assertEquals(2, photos.value.size());
        assertEquals(standIn.fileUrl("facebook/Holidays/beach.png"), photos.value.get(0).getUri());
    }

    @Test
    public void withoutUiOnlyAKeptTokenOpensAndLogoutDropsIt() throws Exception {
        // Without UI and with no kept token, nothing opens and the helper reports no login.
        assertFalse(FacebookHelper.openSession(activity, false));
        assertFalse(Session.getActiveSession().isOpened());
        assertFalse(FacebookHelper.isLoggedIn(activity));

        // After a UI sign-in, a no-UI open returns true. Once the active session is cleared, a
        // no-UI open returns false yet still leaves an opened session built from the kept token.
        FacebookHelper.openSession(activity, true);
        assertTrue(FacebookHelper.openSession(activity, false));
        Session.setActiveSession(null);
        assertFalse(FacebookHelper.openSession(activity, false));
        assertTrue(Session.getActiveSession().isOpened());

        // After logout, hasSession is false and an album fetch completes with a null value. Its
        // error must contain the server's 400; the error text also serves as the assertion
        // message.
        FacebookHelper.logout();
        assertFalse(FacebookHelper.hasSession(activity));
        Answer<ArrayList<Album>> albums = new Answer<ArrayList<Album>>();
        FacebookHelper.fetchAlbums(albums);
        waitFor(() -> albums.done);
        assertNull(albums.value);
        assertTrue(albums.error, albums.error.contains("400"));
    }
}
