package android.superpay;

import app.font.FontLoader;

import javax.microedition.lcdui.f;

public final class Sword extends javax.microedition.b.a_2 {
    public static javax.microedition.b.a_2 instance;
    private f display;
    public GameScreen listener;

    public Sword() {
        FontLoader.load("/data/fonts/global.font");
        display = f.a();
        listener = new GameScreen(this);
        f.a(listener);
        instance = this;
    }
}
