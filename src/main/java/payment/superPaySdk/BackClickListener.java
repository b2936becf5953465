/*
 * Ends the payment activity on click. This listener reports no result of its own.
 */
package payment.superPaySdk;

import android.view.View;

//按钮“返回”：不支付，关闭ActivitySuperPaySDK。
final class BackClickListener implements View.OnClickListener {
	final ActivitySuperPaySDK paySdk;

	BackClickListener(ActivitySuperPaySDK paySdk) {
		this.paySdk = paySdk;
	}

	@Override
	public final void onClick(View v) {
		paySdk.finish();
	}
}
