/*
 * Cancels the dialog whose button was clicked, without acting on the activity it was built with.
 */
package payment.superPaySdk;

import android.content.DialogInterface;

//点击按钮后取消对话框的监听器
final class CancelDialogListener implements DialogInterface.OnClickListener {
	final ActivitySuperPaySDK paySdk;
	CancelDialogListener(ActivitySuperPaySDK paySdk){
	    this.paySdk = paySdk;
	}
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		dialog.cancel();
	}
}
