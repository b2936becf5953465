/*
 * Builds a Player from a resource by reading the resource's bytes into memory and closing the
 * stream, so playback is served from that in-memory copy.
 */
package javax.microedition.media;

import com.resource.io.ResourceLoader;

import java.io.IOException;
import java.io.InputStream;

public final class Manager {
   /**
    * A player for the resource at path; the media player finds the format from the bytes, so the
    * type is not needed.
    */
   public static Player createPlayer(String path, String type) throws IOException {
      InputStream stream = ResourceLoader.openStream(path);
      byte[] data = new byte[stream.available()];
      stream.read(data);
      stream.close();
      return new Player(data);
   }
}
