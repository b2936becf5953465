package com.b.a.a;

import javax.microedition.lcdui.h;

/** DirectUtils. */
public class b_2 {
   /** getDirectGraphics. */
   public static a_2 a(h g) {
      return new a_2(g);
   }
}
