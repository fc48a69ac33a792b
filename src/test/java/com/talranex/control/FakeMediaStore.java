/*
 * An in-memory content provider answers the resolver's calls on the media authority, so the
 * album's gallery code runs against entries held in a list, each with a backing file in a test
 * folder. Call install first: it registers the store and sets that folder, which addForeign and
 * insert use for file paths. Insert creates entries this app owns, and addForeign creates ones it
 * does not own. Query looks up ids by name and relative path, update renames an entry or changes
 * its pending flag, and delete removes only owned entries. Call records which Uris needed consent.
 */
package com.talranex.control;

import android.app.PendingIntent;
import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import static org.robolectric.Shadows.shadowOf;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The system gallery (MediaStore, authority "media") as the album sees it from Android R on:
 * entries by name and relative path, their files written through the resolver, entries this app did not
 * create refuse deletion (SecurityException) and a delete request hands back a consent
 * PendingIntent. Safe to use from several threads at once, as the system's is.
 */
public class FakeMediaStore extends ContentProvider {

    /** One gallery entry. */
    public static final class Entry {
        /**
         * Matched by byUri against the number that ends a Uri; set to the list size plus one when
         * created, so the third entry gets 3.
         */
        public final long id;
        public String name;
        public final String relativePath;
        /**
         * Set only by addForeign; makes delete throw instead of removing the entry.
         */
        public final boolean foreign;
        /**
         * Named "g" plus the id inside the install folder, e.g. g3; insert's output stream writes
         * here.
         */
        public final File data;
        public boolean pending;

        Entry(long id, String name, String relativePath, boolean foreign, File data) {
            this.id = id;
            this.name = name;
            this.relativePath = relativePath;
            this.foreign = foreign;
            this.data = data;
        }
    }

    /**
     * Public so tests can inspect entries and consent requests directly; the store's own methods
     * lock on the store itself.
     */
    public final List<Entry> entries = new ArrayList<>();
    /** The Uris of every consent request made. */
    public final List<Uri> consentAsked = new ArrayList<>();
    private File folder;

    public static FakeMediaStore install(File folder) {
        // Registering under MediaStore.AUTHORITY routes resolver calls on media Uris to this
        // instance; the folder is set only after that.
        FakeMediaStore store = Robolectric.setupContentProvider(FakeMediaStore.class, MediaStore.AUTHORITY);
        store.folder = folder;
        return store;
    }

    /** An entry that another app (or an earlier installation) made: deleting it needs consent. */
    public synchronized Entry addForeign(String name, String relativePath) {
        // With two entries already stored, this one gets id 3 and file g3.
        Entry e = new Entry(entries.size() + 1, name, relativePath, true, new File(folder, "g" + (entries.size() + 1)));
        entries.add(e);
        return e;
    }

    public synchronized Entry find(String name) {
        for (Entry e : entries) {
            if (e.name.equals(name)) {
                return e;
            }
        }
        return null;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        MatrixCursor c = new MatrixCursor(new String[]{MediaStore.MediaColumns._ID});
        for (Entry e : entries) {
            // The selection text is ignored: only exactly two args count, as display name then
            // relative path; any other count yields an empty cursor.
            if (args != null && args.length == 2 && e.name.equals(args[0]) && e.relativePath.equals(args[1])) {
                c.addRow(new Object[]{e.id});
            }
        }
        return c;
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        long id = entries.size() + 1;
        Entry e = new Entry(id, values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME),
                values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH), false, new File(folder, "g" + id));
        // Comparing from the constant side makes a missing IS_PENDING (null) mean not pending.
        e.pending = Integer.valueOf(1).equals(values.getAsInteger(MediaStore.MediaColumns.IS_PENDING));
        entries.add(e);
        Uri added = ContentUris.withAppendedId(uri, id);
        // the app writes the file through the resolver (a file descriptor is beyond this host)
        shadowOf(getContext().getContentResolver()).registerOutputStreamSupplier(added, () -> {
            try {
                return new FileOutputStream(e.data);
            } catch (IOException x) {
                throw new IllegalStateException(x);
            }
        });
        return added;
    }

    @Override
    public synchronized int update(Uri uri, ContentValues values, String selection, String[] args) {
        Entry e = byUri(uri);
        // Unknown or unparsable Uris change nothing and report zero rows.
        if (e == null) {
            return 0;
        }
        if (values.containsKey(MediaStore.MediaColumns.DISPLAY_NAME)) {
            e.name = values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME);
        }
        if (values.containsKey(MediaStore.MediaColumns.IS_PENDING)) {
            // Any value other than 1 clears the flag, so 0 marks the entry finished.
            e.pending = values.getAsInteger(MediaStore.MediaColumns.IS_PENDING) == 1;
        }
        return 1;
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] args) {
        Entry e = byUri(uri);
        if (e == null) {
            return 0;
        }
        // Checked before removal, so a refused foreign entry stays in the list.
        if (e.foreign) {
            throw new SecurityException(uri + " is not owned by this app");
        }
        entries.remove(e);
        return 1;
    }

    @Override
    public synchronized Bundle call(String method, String arg, Bundle extras) {
        Bundle result = new Bundle();
        if (MediaStore.CREATE_DELETE_REQUEST_CALL.equals(method)) {
            // Each Uri in the request's clip is recorded in order; any other method gets an empty
            // Bundle.
            ClipData clip = extras.getParcelable(MediaStore.EXTRA_CLIP_DATA);
            for (int i = 0; i < clip.getItemCount(); i++) {
                consentAsked.add(clip.getItemAt(i).getUri());
            }
            result.putParcelable(MediaStore.EXTRA_RESULT, PendingIntent.getActivity(getContext(), 0,
                    new Intent("android.provider.action.DELETE_CONSENT"), PendingIntent.FLAG_IMMUTABLE));
        }
        return result;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    private Entry byUri(Uri uri) {
        long id;
        try {
            // A Uri whose last segment is not a number makes parseId throw; catching it turns that
            // into "no entry".
            id = ContentUris.parseId(uri);
        } catch (RuntimeException e) {
            return null;
        }
        for (Entry e : entries) {
            if (e.id == id) {
                return e;
            }
        }
        return null;
    }
}
