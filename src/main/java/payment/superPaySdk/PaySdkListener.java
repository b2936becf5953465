/*
 * A lambda can implement it, since it declares one method.
 */
package payment.superPaySdk;

//支付结果的接收者：游戏实现它，ActivitySuperPaySDK在支付结束时调用。
public interface PaySdkListener {
	void onResult(BillingResult billingResult);
}
