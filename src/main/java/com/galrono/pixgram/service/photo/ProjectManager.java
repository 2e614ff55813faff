package com.galrono.pixgram.service.photo;

import com.galrono.sunflower.SunflowerUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The current project. Its photos are PhotoManager's selection as the storyboard last saved it;
 * each save keeps the project for the home screen, and a project with no photos is not kept.
 */
public class ProjectManager {
    private static ProjectSession current;

    public static void initialize() {
        if (current == null)
            current = new ProjectSession(new ArrayList<Photo>());
    }

    /** Makes the session the current project: its photos become the selection. */
    public static void startProject(ProjectSession session) {
        current = session;
        for (Photo photo : PhotoManager.getSelectedPhotos())
            PhotoManager.toggleSelection(photo);
        for (Photo photo : session.photos)
            PhotoManager.toggleSelection(photo);
        save();
    }

    /** Takes the selection into the project and keeps it. */
    public static void save() {
        initialize();
        current.photos = new ArrayList<Photo>(PhotoManager.getSelectedPhotos());
        try {
            if (current.photos.isEmpty())
                ProjectSession.clearSavedProject();
            else
                current.save();
        } catch (Exception e) {
            SunflowerUtils.Logger.logException("ProjectManager", "project not kept", e);
        }
    }

    public static List<Photo> getPhotos() {
        initialize();
        return current.photos;
    }

    public static int getPhotoCount() {
        return getPhotos().size();
    }

    public static int getSelectedCount() {
        return PhotoManager.getSelectedCount();
    }

    /** The selected photos of an album, whatever its source. */
    public static int getSelectedCount(String albumId) {
        return PhotoManager.countSelected(albumId);
    }

    public static String getMusicName() {
        initialize();
        return current.musicName;
    }

    public static String getMusicPath() {
        initialize();
        return current.musicPath;
    }

    public static void setMusic(String name, String path) {
        initialize();
        current.musicName = name;
        current.musicPath = path;
        save();
    }
}
