/*
 * MIDlet entry point: it loads the global font file, then builds the GameScreen around this MIDlet
 * and makes it current, and publishes itself in the static instance last.
 */
package android.superpay;

import app.font.FontLoader;

import javax.microedition.lcdui.Display;

public final class Sword extends javax.microedition.midlet.MIDlet {
    public static javax.microedition.midlet.MIDlet instance;
    private Display display;
    public GameScreen gameScreen;

    public Sword() {
        FontLoader.load("/data/fonts/global.font");
        display = Display.getDisplay();
        gameScreen = new GameScreen(this);
        Display.setCurrent(gameScreen);
        instance = this;
    }
}
