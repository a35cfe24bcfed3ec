// Stand-in for FirebaseUI Storage's FirebaseImageLoader (local stand-in: the real library is not
// available to this build): a Glide 3 model loader that streams a StorageReference's bytes, here
// from the local file that backs it (see StorageReference).
package com.firebase.ui.storage.images;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.model.stream.StreamModelLoader;
import com.google.firebase.storage.StorageReference;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Lets Glide load a {@link StorageReference}:
 * {@code Glide.with(context).using(new FirebaseImageLoader()).load(reference)}.
 *
 * <p>The reference's bytes are the file at its path under the folder named by the system property
 * {@value #STORAGE_DIR_PROPERTY}, by default "firebase-storage" under java.io.tmpdir. A missing file
 * fails the load (Glide then shows its error drawable, if any).
 */
public class FirebaseImageLoader implements StreamModelLoader<StorageReference> {

    static final String STORAGE_DIR_PROPERTY = "firebase.storage.dir";

    @Override
    public DataFetcher<InputStream> getResourceFetcher(StorageReference reference, int width,
            int height) {
        return new FileFetcher(reference);
    }

    /** The folder that holds the bucket's objects. */
    static File storageDir() {
        String dir = System.getProperty(STORAGE_DIR_PROPERTY);
        if (dir == null || dir.isEmpty()) {
            return new File(System.getProperty("java.io.tmpdir"), "firebase-storage");
        }
        return new File(dir);
    }

    private static final class FileFetcher implements DataFetcher<InputStream> {

        private final StorageReference reference;
        private InputStream stream;

        FileFetcher(StorageReference reference) {
            this.reference = reference;
        }

        private File file() {
            return new File(storageDir(), reference.getPath().substring(1));
        }

        @Override
        public InputStream loadData(Priority priority) throws Exception {
            stream = new BufferedInputStream(new FileInputStream(file()));
            return stream;
        }

        @Override
        public void cleanup() {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException ignored) {
                    // Nothing more to do with a stream being thrown away.
                }
                stream = null;
            }
        }

        /** The cache key: the path, plus the file's time and size so a replaced file reloads. */
        @Override
        public String getId() {
            // The real loader's id is the path alone; the time and size here make a replaced file
            // reload.
            File file = file();
            return "firebase-storage:" + reference.getPath() + "@" + file.lastModified() + ":"
                    + file.length();
        }

        @Override
        public void cancel() {
            // A local file read is short; there is nothing to interrupt.
        }
    }
}
