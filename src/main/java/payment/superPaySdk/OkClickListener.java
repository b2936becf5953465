/*
 * Passes every click straight to launchPayTools on the ActivitySuperPaySDK given at construction.
 */
package payment.superPaySdk;

import android.view.View;

//安装成功后的按钮“确定”：启动支付工具继续支付。
final class OkClickListener implements View.OnClickListener {
	final ActivitySuperPaySDK paySdk;

	OkClickListener(ActivitySuperPaySDK paySdk) {
		this.paySdk = paySdk;
	}

	@Override
	public final void onClick(View v) {
		paySdk.launchPayTools();
	}
}
