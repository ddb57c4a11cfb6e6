package com.mivevio.thebestmaherzainoffline;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A playlist: its id, title, property strings and tracks. PlaylistFile reads and writes it,
 * PlaylistExpander builds a new one from arrays of tracks.
 */
public class Playlist {
    public final String id;
    public final String title;
    public final String options;
    public final String attributes;
    public final String metadata;
    public final String extras;
    public final List<Track> tracks;

    public static class Track {
        public final String file;
        public final String title;
        public final String description;
        public final String type;

        public Track(String file, String title, String description, String type) {
            this.file = file;
            this.title = title;
            this.description = description;
            this.type = type;
        }
    }

    private Playlist(String id, String title, String options, String attributes, String metadata,
                     String extras, List<Track> tracks) {
        this.id = id;
        this.title = title;
        this.options = options;
        this.attributes = attributes;
        this.metadata = metadata;
        this.extras = extras;
        this.tracks = Collections.unmodifiableList(new ArrayList<>(tracks));
    }

    public Playlist(PlaylistFile file, Context context) {
        this(file.id, file.title, file.options, file.attributes, file.metadata, file.extras, file.tracks);
    }

    /**
     * The binary playlist file: the time of writing, id, title, the four property strings, the
     * track count and each track's file, title, description and type.
     */
    public static class PlaylistFile {
        public enum FileState { PENDING, RUNNING, DONE, ERROR, CANCELLED }

        // Set from the main thread to cancel a load running on a worker thread.
        public volatile FileState state = FileState.PENDING;
        public long timestamp;
        private String id = "";
        private String title = "";
        private String options = "";
        private String attributes = "";
        private String metadata = "";
        private String extras = "";
        private final List<Track> tracks = new ArrayList<>();

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            id = playlist.id;
            title = playlist.title;
            options = playlist.options;
            attributes = playlist.attributes;
            metadata = playlist.metadata;
            extras = playlist.extras;
            tracks.addAll(playlist.tracks);
        }

        public boolean isCancelled() {
            return state == FileState.CANCELLED;
        }

        /**
         * Reads the file from the app's files folder. A missing file throws
         * FileNotFoundException; a file that is not a whole playlist ends in ERROR and throws.
         * A cancel stops the reading between tracks.
         */
        public void load(Context context, String fileName) throws IOException {
            DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(fileName)));
            try {
                if (!isCancelled()) {
                    state = FileState.RUNNING;
                }
                timestamp = in.readLong();
                id = in.readUTF();
                title = in.readUTF();
                options = in.readUTF();
                attributes = in.readUTF();
                metadata = in.readUTF();
                extras = in.readUTF();
                tracks.clear();
                for (int count = in.readInt(); count > 0 && !isCancelled(); count--) {
                    tracks.add(new Track(in.readUTF(), in.readUTF(), in.readUTF(), in.readUTF()));
                }
                if (!isCancelled()) {
                    state = FileState.DONE;
                }
            } catch (IOException e) {
                state = FileState.ERROR;
                throw e;
            } finally {
                in.close();
            }
        }

        public void write(DataOutputStream out) throws IOException {
            timestamp = System.currentTimeMillis();
            out.writeLong(timestamp);
            out.writeUTF(id);
            out.writeUTF(title);
            out.writeUTF(options);
            out.writeUTF(attributes);
            out.writeUTF(metadata);
            out.writeUTF(extras);
            out.writeInt(tracks.size());
            for (Track track : tracks) {
                out.writeUTF(track.file);
                out.writeUTF(track.title);
                out.writeUTF(track.description);
                out.writeUTF(track.type);
            }
        }
    }

    /**
     * Builds a new playlist with the given id and title, the property fields and the tracks
     * added to it. cancel() may be called from another thread.
     */
    public static class PlaylistExpander {
        public enum ExpandState { PENDING, RUNNING, DONE, CANCELLED }

        public volatile ExpandState state = ExpandState.PENDING;
        public String options = "";
        public String attributes = "";
        public String metadata = "";
        public String extras = "";
        private final String id;
        private final String title;
        private final List<Track> tracks = new ArrayList<>();

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /**
         * Takes the arrays index by index: track i is files[i], titles[i], descriptions[i] and
         * types[i].
         */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            if (!isCancelled()) {
                state = ExpandState.RUNNING;
            }
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                tracks.add(new Track(files[i], titles[i], descriptions[i], types[i]));
            }
            return this;
        }

        public Playlist build() {
            Playlist playlist = new Playlist(id, title, options, attributes, metadata, extras, tracks);
            if (!isCancelled()) {
                state = ExpandState.DONE;
            }
            return playlist;
        }

        public void cancel() {
            state = ExpandState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == ExpandState.CANCELLED;
        }
    }
}
