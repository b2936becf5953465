package javax.microedition.a;

import android.media.MediaDataSource;
import android.media.MediaPlayer;

import java.io.IOException;

/**
 * A player of the given bytes through Android's media player. States: 100 created, 300 prefetched,
 * 400 playing, 0 closed.
 */
public final class d_2 {
   private final byte[] a;
   private MediaPlayer b;
   private boolean c;
   private int d = 100;

   d_2(byte[] data) {
      this.a = data;
   }

   public final void a() throws IOException {
      if(this.d == 100) {
         this.b = new MediaPlayer();
         this.b.setDataSource(new MediaDataSource() {
            public int readAt(long position, byte[] buffer, int offset, int size) {
               if(position >= d_2.this.a.length) {
                  return -1;
               }

               int count = Math.min(size, d_2.this.a.length - (int)position);
               System.arraycopy(d_2.this.a, (int)position, buffer, offset, count);
               return count;
            }

            public long getSize() {
               return d_2.this.a.length;
            }

            public void close() {
            }
         });
         this.b.setLooping(this.c);
         this.b.prepare();
         this.d = 300;
      }
   }

   /**
    * Loop count: -1 plays forever, any other count once.
    */
   public final void a(int count) {
      this.c = count == -1;
      if(this.b != null) {
         this.b.setLooping(this.c);
      }
   }

   public final void b() throws IOException {
      this.a();
      if(this.d == 300) {
         this.b.start();
      }
   }

   public final void c() {
      if(this.e() == 400) {
         this.b.pause();
      }
   }

   public final void d() {
      if(this.b != null) {
         this.b.release();
         this.b = null;
      }

      this.d = 0;
   }

   public final int e() {
      return this.b != null && this.b.isPlaying() ? 400 : this.d;
   }

   public static a_2 c(String type) {
      return "VolumeControl".equals(type) ? new javax.microedition.a.a.b_2() : null;
   }
}
