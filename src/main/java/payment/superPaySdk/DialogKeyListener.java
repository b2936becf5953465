/*
 * Returning true consumes the back key. Every other key returns false and is handled by the dialog
 * as usual.
 */
package payment.superPaySdk;

import android.content.DialogInterface;
import android.view.KeyEvent;

//对话框的按键监听器：和ActivitySuperPaySDK一样屏蔽返回键，只能用对话框的按钮选择。
final class DialogKeyListener implements DialogInterface.OnKeyListener {
	@Override
	public final boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		return keyCode == KeyEvent.KEYCODE_BACK;
	}
}
