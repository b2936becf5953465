/*
 * Builds and shows one dialog per message, closing the previous one first. Every dialog is made
 * non-cancelable and gets the shared key listener.
 */
package payment.superPaySdk;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;

//在UI线程显示对话框。消息0：由给定控件组成的对话框；消息1：带标题、文字和一个按钮的提示框。
final class MessageHandler extends Handler {
	final ActivitySuperPaySDK paySdk;
	// 当前显示的对话框，显示新的对话框前关闭它
	private Dialog dialog = null;

	MessageHandler(ActivitySuperPaySDK paySdk) {
		// The main looper makes handleMessage run on the UI thread, whichever thread sends the
		// message.
		super(Looper.getMainLooper());
		this.paySdk = paySdk;
	}

	@Override
	public final void handleMessage(Message msg) {
		// msg.obj must be an Object[]. For what 0 it holds Views; for any other what it holds
		// context, title, message, button text and click listener, in that order.
		Object[] objs = (Object[]) msg.obj;
		if (dialog != null) {
			dialog.dismiss();
		}
		if (msg.what == 0) {
			LinearLayout layout = new LinearLayout(paySdk);
			layout.setOrientation(LinearLayout.VERTICAL);
			for (Object view : objs) {
				layout.addView((View) view);
			}
			dialog = new Dialog(paySdk);
			dialog.setContentView(layout);
		} else {
			dialog = new AlertDialog.Builder((Context) objs[0])
					.setTitle((String) objs[1])
					.setMessage((String) objs[2])
					.setPositiveButton((String) objs[3],
							(DialogInterface.OnClickListener) objs[4])
					.create();
		}
		dialog.setCancelable(false);
		ActivitySuperPaySDK.setDialogKeyListener(dialog);
		dialog.show();
	}
}
