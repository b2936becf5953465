/*
 * Reduces a pay outcome to one flag: (true, false) is success, and (true, true) or any false
 * payResult is not.
 */
package payment.superPaySdk;

//支付工具返回的结果。payResult为true而isIpa也为true时，只完成了部分支付，不算成功。
public final class BillingResult {
	private final boolean isIpa;
	private final boolean payResult;

	BillingResult(String billingId, boolean isIpa, boolean payResult) {
		this.isIpa = isIpa;
		this.payResult = payResult;
	}

	public boolean isSuccess() {
		return payResult && !isIpa;
	}
}
