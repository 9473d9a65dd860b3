/*
 * Serves one downloaded package file, cache/updates/update.apk, as read-only content at UPDATE_URI
 * so an install intent can open it with a read grant. openFile checks the last path segment and
 * opens the file, while query reports its name and size. insert throws, and delete and update
 * report zero rows.
 */
package br.com.zalnevel.driver;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

public final class UpdateFileProvider extends ContentProvider {
   /**
    * Built in the static initializer; its last segment, apk, is the one openFile accepts.
    */
   public static final Uri UPDATE_URI;

   @Override
   public final int delete(Uri uri, String selection, String[] selectionArgs) {
      return 0;
   }

   @Override
   public final String getType(Uri uri) {
      // The package MIME type is returned for every URI, without checking it.
      return "application/vnd.android.package-archive";
   }

   @Override
   public final Uri insert(Uri uri, ContentValues values) {
      throw new UnsupportedOperationException();
   }

   @Override
   public final boolean onCreate() {
      return true;
   }

   @Override
   public final ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
      // Any URI whose last segment is not apk fails, whatever its authority or other segments.
      if (!"apk".equals(uri.getLastPathSegment())) {
         throw new FileNotFoundException();
      } else {
         Context context = this.getContext();
         File file;
         // getContext is null before the provider is attached; that case is treated as a missing
         // file.
         if (context != null) {
            file = new File(new File(context.getCacheDir(), "updates"), "update.apk");
         } else {
            file = null;
         }

         if (file != null && file.isFile()) {
            // Opened read-only whatever mode the caller asked for.
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
         } else {
            throw new FileNotFoundException();
         }
      }
   }

   @Override
   public final Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
      Context context = this.getContext();
      File file;
      if (context != null) {
         file = new File(new File(context.getCacheDir(), "updates"), "update.apk");
      } else {
         file = null;
      }

      // The column names match OpenableColumns, so callers can read the display name and size; the
      // URI and query arguments are ignored.
      MatrixCursor cursor = new MatrixCursor(new String[]{"_display_name", "_size"});
      boolean exists = false;
      if (file != null) {
         exists = file.isFile();
      }

      long size;
      // A missing file still yields one row, with size 0.
      if (exists) {
         size = file.length();
      } else {
         size = 0L;
      }

      String displayName = "Evo-Driver-update.apk";
      cursor.addRow(new Object[]{displayName, size});
      return cursor;
   }

   @Override
   public final int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
      return 0;
   }

   static {
      Uri uri = Uri.parse("content://br.com.zalnevel.driver.updates/apk");
      UPDATE_URI = uri;
   }
}
