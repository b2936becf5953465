/*
 * Android activity that stores itself in the static instance after the base CwaActivity has
 * handled creation.
 */
package android.superpay;

import android.os.Bundle;

import javax.microedition.lcdui.CwaActivity;

public class SwordActivity extends CwaActivity {
    public static SwordActivity instance = null;

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        instance = this;
    }
}
