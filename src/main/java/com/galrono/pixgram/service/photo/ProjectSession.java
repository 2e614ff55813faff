package com.galrono.pixgram.service.photo;

import com.galrono.pixgram.PGApp;
import com.galrono.pixgram.service.task.TaskCallback;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.concurrent.Callable;

/**
 * A project: its photos and its music. The current project is kept in one file of the app, so
 * that the home screen can offer to resume it.
 */
public class ProjectSession implements Serializable {
    ArrayList<Photo> photos;
    String musicName;
    String musicPath;

    ProjectSession(ArrayList<Photo> photos) {
        this.photos = photos;
    }

    /** A new project of the photos, with no music. */
    public static ProjectSession fromPhotos(ArrayList<Photo> photos) {
        return new ProjectSession(photos != null ? new ArrayList<Photo>(photos) : new ArrayList<Photo>());
    }

    static File file() {
        return new File(PGApp.getInstance().getFilesDir(), "project.ser");
    }

    public static boolean hasSavedProject() {
        return file().exists();
    }

    public static void clearSavedProject() {
        file().delete();
    }

    void save() throws java.io.IOException {
        ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file()));
        try {
            out.writeObject(this);
        } finally {
            out.close();
        }
    }

    /** Reads the saved project in the background and makes it the current one; the callback gets whether it could. */
    public static void loadSavedProject(final TaskCallback<Boolean> callback) {
        TaskCallback.run(new TaskCallback<ProjectSession>() {
            @Override
            public void onStart() {
                callback.onStart();
            }

            @Override
            public void onProgress(Long... values) {
            }

            @Override
            public void onComplete(ProjectSession session, String errorMessage) {
                if (session != null)
                    ProjectManager.startProject(session);
                callback.onComplete(session != null, errorMessage);
            }
        }, new Callable<ProjectSession>() {
            @Override
            public ProjectSession call() throws Exception {
                ObjectInputStream in = new ObjectInputStream(new FileInputStream(file()));
                try {
                    return (ProjectSession) in.readObject();
                } finally {
                    in.close();
                }
            }
        });
    }
}
