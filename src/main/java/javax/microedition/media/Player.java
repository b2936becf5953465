/*
 * Plays an in-memory byte array through Android's MediaPlayer, fed by a MediaDataSource that
 * copies from the array. prefetch creates and prepares the MediaPlayer once, start prefetches
 * first, stop pauses and close releases it. The loop flag is kept so that setLoopCount works
 * before or after prefetch.
 */
package javax.microedition.media;

import android.media.MediaDataSource;
import android.media.MediaPlayer;

import java.io.IOException;

/**
 * A player of the given bytes through Android's media player. States: 100 created, 300 prefetched,
 * 400 playing, 0 closed.
 */
public final class Player {
   private final byte[] data;
   private MediaPlayer mediaPlayer;
   private boolean looping;
   private int state = 100;

   Player(byte[] data) {
      this.data = data;
   }

   public final void prefetch() throws IOException {
      if(this.state == 100) {
         this.mediaPlayer = new MediaPlayer();
         this.mediaPlayer.setDataSource(new MediaDataSource() {
            public int readAt(long position, byte[] buffer, int offset, int size) {
               // A position past the end reports -1, the data source's end-of-stream value. A read
               // near the end is shortened: with 10 bytes left and size 4096, 10 bytes are copied.
               if(position >= Player.this.data.length) {
                  return -1;
               }

               int count = Math.min(size, Player.this.data.length - (int)position);
               System.arraycopy(Player.this.data, (int)position, buffer, offset, count);
               return count;
            }

            public long getSize() {
               return Player.this.data.length;
            }

            public void close() {
            }
         });
         this.mediaPlayer.setLooping(this.looping);
         this.mediaPlayer.prepare();
         this.state = 300;
      }
   }

   /**
    * Loop count: -1 plays forever, any other count once.
    */
   public final void setLoopCount(int count) {
      // Kept in the field so that a player prefetched later starts with the same looping setting.
      this.looping = count == -1;
      if(this.mediaPlayer != null) {
         this.mediaPlayer.setLooping(this.looping);
      }
   }

   public final void start() throws IOException {
      this.prefetch();
      if(this.state == 300) {
         this.mediaPlayer.start();
      }
   }

   public final void stop() {
      if(this.getState() == 400) {
         this.mediaPlayer.pause();
      }
   }

   public final void close() {
      if(this.mediaPlayer != null) {
         this.mediaPlayer.release();
         this.mediaPlayer = null;
      }

      this.state = 0;
   }

   public final int getState() {
      // Playing is read live from MediaPlayer rather than stored, so a clip that ended on its own
      // reports the stored state again, for example 300.
      return this.mediaPlayer != null && this.mediaPlayer.isPlaying() ? 400 : this.state;
   }

   public static Control getControl(String type) {
      return "VolumeControl".equals(type) ? new javax.microedition.media.control.VolumeControl() : null;
   }
}
