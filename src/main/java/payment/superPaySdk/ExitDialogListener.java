/*
 * Dismisses the dialog before finishing, so it is closed before its activity goes away.
 */
package payment.superPaySdk;

import android.content.DialogInterface;

//点击按钮后关闭对话框并退出ActivitySuperPaySDK的监听器
final class ExitDialogListener implements DialogInterface.OnClickListener {
	final ActivitySuperPaySDK paySdk;

	ExitDialogListener(ActivitySuperPaySDK paySdk) {
		this.paySdk = paySdk;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
		paySdk.finish();
	}
}
