/*
 * On every click, asks the PayInstaller singleton to run checkInstall with the same fixed strings,
 * com.zy.superTools and superPayTools.apk, so repeated clicks repeat the same check.
 */
package payment.superPaySdk;

import android.view.View;

import cwa.zy.superPaySdk.installer.PayInstaller;

//按钮“安装自带版本”：再次请安装程序检查并安装支付系统。
final class RetryClickListener implements View.OnClickListener {
	final ActivitySuperPaySDK paySdk;

	RetryClickListener(ActivitySuperPaySDK paySdk) {
		this.paySdk = paySdk;
	}

	@Override
	public final void onClick(View v) {
		PayInstaller.getInstance().checkInstall("com.zy.superTools", "superPayTools.apk");
	}
}
