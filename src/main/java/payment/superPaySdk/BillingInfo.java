/*
 * An immutable order. Every field is set once in the constructor and then only read through
 * getters, so one instance can be passed from the game to the pay activity along with its
 * callback.
 */
package payment.superPaySdk;

//一次支付的订单信息，由游戏创建后交给ActivitySuperPaySDK.start。
public final class BillingInfo {
	private final PaySdkListener callback;
	private final String gameId;
	private final String billingName;
	private final String billingDescription;
	private final String billingId;
	/**
	 * No argument is checked, so null strings or a zero value are kept unchanged.
	 */
	private final int value;
	private final boolean isReg;

	// value：金额，单位为分；isReg：是否为正版验证的计费点
	public BillingInfo(PaySdkListener callback, String gameId, String billingName,
			String billingDescription, String billingId, int value, boolean isReg) {
		this.callback = callback;
		this.gameId = gameId;
		this.billingName = billingName;
		this.billingDescription = billingDescription;
		this.billingId = billingId;
		this.value = value;
		this.isReg = isReg;
	}

	public PaySdkListener getCallback() {
		return callback;
	}

	public String getGameId() {
		return gameId;
	}

	public String getBillingName() {
		return billingName;
	}

	public String getBillingDescription() {
		return billingDescription;
	}

	public String getBillingId() {
		return billingId;
	}

	public int getValue() {
		return value;
	}

	public boolean isReg() {
		return isReg;
	}
}
