/*
 * Tests PhotoManager's static selection registry, which is keyed by photo URI and persists across
 * tests in one JVM. Each test therefore uses its own URIs and checks counts relative to their
 * starting value.
 */
package com.galrono.pixgram.service.photo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PhotoManagerTest {
    @Test
    public void anotherObjectOfASelectedUriSyncsAndUnselectsIt() {
        Photo kept = new Photo("file:///sync/a.jpg");
        PhotoManager.toggleSelection(kept);
        Photo reloaded = new Photo("file:///sync/a.jpg");
        // A second Photo object for an already selected URI does not know it is selected until
        // syncSelection runs.
        assertFalse(reloaded.isSelectionSynced());

        PhotoManager.syncSelection(reloaded);
        assertTrue(reloaded.isSelected());
        // The registry keeps the first object it was given, not the reloaded one.
        assertSame(kept, PhotoManager.findPhoto("file:///sync/a.jpg"));

        int count = PhotoManager.getSelectedCount();
        // Toggling through the reloaded object unselects both objects, lowers the count by one and
        // drops the URI from the registry.
        PhotoManager.toggleSelection(reloaded);
        assertEquals(count - 1, PhotoManager.getSelectedCount());
        assertFalse(reloaded.isSelected());
        assertFalse(kept.isSelected());
        assertNull(PhotoManager.findPhoto("file:///sync/a.jpg"));
        PhotoManager.syncSelection(reloaded);
        assertFalse(reloaded.isSelected());
    }

    @Test
    public void keepsTheOrderOfSelection() {
        Photo b = new Photo("file:///count/album1/b.jpg");
        Photo a = new Photo("file:///count/album1/a.jpg");
        Photo c = new Photo("file:///count/album2/c.jpg");
        PhotoManager.toggleSelection(b);
        PhotoManager.toggleSelection(a);
        PhotoManager.toggleSelection(c);

        java.util.List<Photo> selected = PhotoManager.getSelectedPhotos();
        // The selection order follows the toggles (b, a, c), not the paths or the albums.
        assertEquals(selected.indexOf(b) + 1, selected.indexOf(a));
        assertEquals(selected.indexOf(a) + 1, selected.indexOf(c));
    }
}
