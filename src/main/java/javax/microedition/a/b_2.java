package javax.microedition.a;

import com.resource.io.ResourceLoader;

import java.io.IOException;
import java.io.InputStream;

public final class b_2 {
   /**
    * A player for the resource at path; the media player finds the format from the bytes, so the
    * type is not needed.
    */
   public static d_2 a(String path, String type) throws IOException {
      InputStream stream = ResourceLoader.openStream(path);
      byte[] data = new byte[stream.available()];
      stream.read(data);
      stream.close();
      return new d_2(data);
   }
}
