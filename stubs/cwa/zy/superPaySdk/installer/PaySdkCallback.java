// Stand-in (stubs/) for the callback interface of the outside pay-tool installer library
// cwa.zy.superPaySdk.installer, which this project does not have. Only the members ActivitySuperPaySDK implements.
package cwa.zy.superPaySdk.installer;

public interface PaySdkCallback {
	// versionCodeLocation: installed pay tool's version, -1 if none; versionCodeApk: bundled installer's, -1 if none
	void onVersionCheck(int versionCodeLocation, int versionCodeApk);

	void onInstallSuccess();

	void onPayError(String message);
}
