/*
 * Sets RESULT_OK only on an ordered broadcast, which is the only kind that carries a result back
 * to its sender; an unordered broadcast is ignored.
 */
package payment.superPaySdk;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

//存活状态广播接收器：ActivitySuperPaySDK运行时注册，回答询问者它还活着。
final class MyReceiverOfIsLife extends BroadcastReceiver {
	@Override
	public final void onReceive(Context context, Intent intent) {
		if (isOrderedBroadcast()) {
			setResultCode(Activity.RESULT_OK);
		}
	}
}
