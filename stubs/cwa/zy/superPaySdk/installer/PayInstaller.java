// Stand-in (stubs/) for the outside pay-tool installer library cwa.zy.superPaySdk.installer, which checks for and
// installs the external pay tool (com.zy.superTools). This project has neither the library nor the pay tool, so
// checkInstall always answers that the pay tool is not there and cannot be installed (-1, -1): every purchase ends
// unpaid. Only a test's own call to setVersionsForTest may make it answer otherwise; no main code calls it.
package cwa.zy.superPaySdk.installer;

import android.content.Context;

public final class PayInstaller {
	private static PayInstaller instance;
	private static int localVersion = -1;
	private static int apkVersion = -1;

	private PaySdkCallback callback;

	public static synchronized PayInstaller getInstance() {
		if (instance == null) {
			instance = new PayInstaller();
		}
		return instance;
	}

	// For tests only.
	public static void setVersionsForTest(int local, int apk) {
		localVersion = local;
		apkVersion = apk;
	}

	public void setContext(Context context) {
	}

	public void setCallback(PaySdkCallback callback) {
		this.callback = callback;
	}

	public void checkInstall(String packageName, String apkName) {
		if (callback != null) {
			callback.onVersionCheck(localVersion, apkVersion);
		}
	}

	public void release() {
		callback = null;
	}
}
