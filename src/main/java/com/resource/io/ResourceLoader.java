/*
 * Copies a packaged asset fully into memory, closes the asset stream itself, and returns a
 * byte-array stream over the copy.
 */
package com.resource.io;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.CwaActivity;

/**
 * Opens a packaged resource from the activity's assets, read whole so that available() gives its
 * full length and one read(byte[]) fills the buffer. A missing file throws IOException.
 */
public final class ResourceLoader {
   public static InputStream openStream(String path) throws IOException {
      // Asset paths are relative, so one leading slash is dropped: "/a/b" opens "a/b".
      InputStream stream = CwaActivity.getInstance().getAssets().open(path.startsWith("/") ? path.substring(1) : path);
      try {
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         byte[] buffer = new byte[8192];
         // The loop ends when read returns -1 at end of stream.
         for(int count; (count = stream.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, count);
         }

         return new ByteArrayInputStream(bytes.toByteArray());
      } finally {
         // Closed whether the copy succeeds or a read throws.
         stream.close();
      }
   }
}
