/*
 * Checks that ResourceLoader.openStream looks up a path with a leading slash under the app's
 * assets and gives back the whole file. It also checks that a path with no asset throws
 * IOException. Each test first creates a CwaActivity, the same one the game runs in.
 */
package com.resource.io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.microedition.PortRunner;
import javax.microedition.lcdui.CwaActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

@RunWith(PortRunner.class)
public class ResourceLoaderTest {
   @Before
   public void start() {
      Robolectric.buildActivity(CwaActivity.class).create();
   }

   @Test
   public void readsTheWholeAssetWithoutTheLeadingSlash() throws IOException {
      // The file read straight from the source tree's assets folder is the expected content.
      byte[] file = Files.readAllBytes(Paths.get("src/main/assets/META-INF/MANIFEST.MF"));
      InputStream stream = ResourceLoader.openStream("/META-INF/MANIFEST.MF");
      // available() must report the full length, and a single read must fill the whole buffer.
      assertEquals(file.length, stream.available());
      byte[] read = new byte[file.length];
      assertEquals(file.length, stream.read(read));
      assertArrayEquals(file, read);
   }

   @Test(expected = IOException.class)
   public void missingFileThrowsIOException() throws IOException {
      ResourceLoader.openStream("/data/none");
   }
}
