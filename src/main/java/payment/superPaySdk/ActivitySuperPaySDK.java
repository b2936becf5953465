/*
 * Runs a payment flow for the host app. start stores the order in static fields and opens this
 * activity. onCreate then asks PayInstaller to check the external pay tool, and PayInstaller
 * answers through the PaySdkCallback methods. Depending on the version codes reported, the
 * activity either posts install or upgrade dialogs to its handler or launches the tool with an
 * order bundle. onActivityResult passes the tool's reply to the order's callback, saves or clears
 * partial-payment choices in shared preferences, persists the returned billing data and finishes;
 * onDestroy reports failure if no reply was handled.
 */
package payment.superPaySdk;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import cwa.zy.superPaySdk.installer.PayInstaller;
import cwa.zy.superPaySdk.installer.PaySdkCallback;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

//超级支付通SDK的Activity：检查支付系统是否安装，然后启动支付工具并处理支付结果。
public final class ActivitySuperPaySDK extends Activity implements PaySdkCallback {
	// SDK业务数据
	private static boolean debugMode = false;
	private static String debugAddress = null;
	/**
	 * Shared by every instance and assigned only in start; launchPayTools, onActivityResult and
	 * onDestroy dereference it, so the activity must be opened through start.
	 */
	private static BillingInfo billingInfo = null;
	private static byte smsNetworkType;
	private static final byte[] defaultBillData;

	static {
		System.out.println("ActivitySuperPaySDK static");
		smsNetworkType = -2;
		// Seed written to the billOfsdk store in onCreate when that store does not exist yet, so
		// launchPayTools always has billing data to send.
		defaultBillData = new byte[] { 'B' };
	}
	
	// 读取资源文本，去掉换行符
	private static String readResourceText(Context context, String fileName) {
		// Returns an empty string when the resource is missing or reading fails. CR and LF bytes
		// are dropped before decoding, so "ab\r\ncd" becomes "abcd"; these bytes never occur
		// inside a multi-byte UTF-8 sequence.
		String s = "";
		InputStream is = context.getClass().getResourceAsStream(fileName);
		if (is != null) {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			try {
				while (true) {
					int b = is.read();
					if (b == -1) {
						byte[] baData = baos.toByteArray();
						s = new String(baData, "UTF-8");
						is.close();
						baos.close();
						return s;
					} else if (b != '\r' && b != '\n') {
						baos.write(b);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			System.out.println("失败 InputStream == null");
		}
		return s;
	}

	static void setDialogKeyListener(Dialog dialog) {
		dialog.setOnKeyListener(new DialogKeyListener());
	}
	
	//从外界启动ActivitySuperPaySDK。
	public static void start(Context protectedContext, BillingInfo billingInfo,
			String debugAddress) {
		// Each call overwrites the static state, so a second start before the first activity ends
		// replaces the order the first one is still using.
		ActivitySuperPaySDK.debugMode = false;
		ActivitySuperPaySDK.debugAddress = debugAddress;
		ActivitySuperPaySDK.billingInfo = billingInfo;
		Intent intent = new Intent();
		intent.setClass(protectedContext, ActivitySuperPaySDK.class);
		protectedContext.startActivity(intent);
	}

	// 主布局
	LinearLayout layout = null;

	// 在UI线程处理界面消息
	private Handler handler = null;

	// 订单处理状态。true表示支付结果已经处理，false表示支付结果尚未处理。
	private boolean resultReceived = false;
	private long startTime = 0;

	ProgressDialog progressDialog = null;

	// 存活状态广播接收器
	private BroadcastReceiver lifeReceiver = null;

	// 启动超级支付通工具，传入订单信息
	final void launchPayTools() {
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		bundle.putString("billingDescription", billingInfo.getBillingDescription());
		bundle.putString("billingId", billingInfo.getBillingId());
		bundle.putString("billingName", billingInfo.getBillingName());
		bundle.putString("gameId", billingInfo.getGameId());
		bundle.putBoolean("isReg", billingInfo.isReg());
		bundle.putInt("value", billingInfo.getValue());
		bundle.putBoolean("isDebugMode", debugMode);
		bundle.putString("debugAddress", debugAddress);
		bundle.putString("palnum", readResourceText(this, "/palnum.txt"));

		String currentBillID = billingInfo.getBillingId();
		// 恢复该订单上次部分支付所用的支付方式
		SharedPreferences sharedPreferences = getSharedPreferences(
				"storePayPartOfPayMode", Activity.MODE_PRIVATE);
		// Partial-payment records use keys built from the billing id. For id A1, billingIdA1 holds
		// A1 itself and payModeA1 holds the mode. The ids match only when a record was written;
		// otherwise pay mode 0 is sent.
		String theOldBillingId = sharedPreferences.getString("billingId"
				+ currentBillID, "none");
		byte lastPayMode = (byte) 0;
		if (currentBillID.equals(theOldBillingId)) {
			lastPayMode = (byte) sharedPreferences.getInt("payMode"
					+ currentBillID, 0);
		}
		bundle.putByte("payMode", lastPayMode);

		currentBillID = billingInfo.getBillingId();
		// 恢复该订单上次部分支付所用的卡类型
		sharedPreferences = getSharedPreferences("storePayPartOfCardType",
				Activity.MODE_PRIVATE);
		// Card type follows the same pattern and defaults to -1; onActivityResult writes this
		// record only when the pay mode was 1.
		theOldBillingId = sharedPreferences.getString("billingId"
				+ currentBillID, "none");
		byte lastPayPartCardType = (byte) -1;
		if (currentBillID.equals(theOldBillingId)) {
			lastPayPartCardType = (byte) sharedPreferences.getInt(
					"cardType" + currentBillID, -1);
		}
		bundle.putByte("lastPayPartCardType", lastPayPartCardType);
		bundle.putByte("smsNetworkType", smsNetworkType);

		bundle.putByteArray("allBillingData",
				BillingStore.readData(this, "billOfsdk"));
		intent.putExtras(bundle);
		intent.putExtra("appPackName", getPackageName());
		intent.setClassName("com.zy.superTools",
				"com.zy.superTools.ActivitySuperPayTools");
		// onActivityResult does not check request code 1; any returned result ends this activity.
		startActivityForResult(intent, 1);
	}

	// 对话框按钮“安装超级支付通”的说明提示
	private void showInstallPrompt(String text) {
		TextView tv0 = new TextView(this);
		tv0.setText(text);

		Button btn1 = new Button(this);
		btn1.setText("安装自带版本");
		btn1.setOnClickListener(new RetryClickListener(this));
		Button btn2 = new Button(this);
		btn2.setText("返回");
		btn2.setOnClickListener(new BackClickListener(this));
		// Message 0 carries an array of views for the handler to show; message 1, used for
		// dialogs, carries the dialog arguments instead.
		Object[] objs = new Object[] { tv0, btn1, btn2 };
		Message message = new Message();
		message.obj = objs;
		message.what = 0;
		handler.sendMessage(message);
	}

	@Override
	public final void onInstallSuccess() {
		Message message = new Message();
		TextView tv0 = new TextView(this);
		tv0.setText("恭喜您！<超级支付通>支付系统安装成功！继续享受服务吧！");
		Button btn1 = new Button(this);
		btn1.setText("确定");
		btn1.setOnClickListener(new OkClickListener(this));
		Object[] objs = new Object[] { tv0, btn1 };
		message.obj = objs;
		message.what = 0;
		handler.sendMessage(message);
	}

	@Override
	public final void onVersionCheck(int versionCodeLocation, int versionCodeApk) {
		System.out.println("versionCodes versionCodeLoction= " + versionCodeLocation
				+ " versionCodeApk= " + versionCodeApk);
		// The installed code -1 is treated as the tool being absent, and -1 for the bundled one as
		// nothing being installable. Examples: (-1,-1) shows the exit dialog, (-1,4) the install
		// prompt, (3,5) the upgrade prompt, and (5,5) or (5,-1) launch the tool.
		if (versionCodeLocation == -1 && versionCodeApk == -1) {
			// 无法安装支付系统，显示提示。
			ExitDialogListener dialogListener = new ExitDialogListener(this);
			Message message = new Message();
			// The array holds context, title, text, button label and listener in that order, here
			// with ExitDialogListener since no payment can proceed.
			Object[] objs = new Object[] { this, "提示",
					"由于无法安装<超级支付通>支付系统，所以无法完成支付。\n提示：安装<超级支付通>前请确保有足够的内部存储空间。",
					"确定", dialogListener };
			message.obj = objs;
			message.what = 1;
			handler.sendMessage(message);
		} else if (versionCodeLocation == -1 && versionCodeApk >= 0) {
			// 尚未安装，提示安装自带版本
			showInstallPrompt("您好，支付需要先安装<超级支付通>支付系统。安装自带版本不花费GPRS流量。");
		} else if (versionCodeLocation < versionCodeApk) {
			// 自带版本较新，提示升级
			showInstallPrompt("您好，<超级支付通>支付系统有更新。自带版本的<超级支付通>比您正在使用的版本高，请您升级。不花费GPRS流量。新版本更安全可靠哦。");
		} else {
			launchPayTools();
		}
	}

	@Override
	public final void onPayError(String paySuccessMessage) {
		Message message = new Message();
		// Uses the same dialog layout as the install failure, but CancelDialogListener only
		// cancels the dialog and leaves this activity running.
		Object[] objs = new Object[] { this, "提示", paySuccessMessage, "确定",
				new CancelDialogListener(this) };
		message.obj = objs;
		message.what = 1;
		handler.sendMessage(message);
	}

	// ActivitySuperPayTools的返回结果
	@Override
	protected final void onActivityResult(int requestCode, int resultCode, Intent intent) {
		if (intent != null) {
			Bundle bundle = intent.getExtras();
			// Keys asf, ffd and sse are read as the billing id and the two flags given to
			// BillingResult; a missing flag defaults to false.
			String billingId = bundle.getString("asf");
			boolean currIsIpa = bundle.getBoolean("ffd", false);
			boolean payresult = bundle.getBoolean("sse", false);
			BillingResult br = new BillingResult(billingId, currIsIpa,
					payresult);
			billingInfo.getCallback().onResult(br);
			// On success, both partial-payment records for this id are removed, so a later payment
			// with the same id starts without a preset mode or card type.
			if (br.isSuccess()) {
				// 支付成功，删除以前部分支付的记录
				SharedPreferences shared = getSharedPreferences("storePayPartOfPayMode",
						Context.MODE_PRIVATE);
				SharedPreferences.Editor spEdit = shared.edit();
				spEdit.remove("billingId" + billingId);
				spEdit.remove("payMode" + billingId);
				spEdit.commit();

				shared = getSharedPreferences("storePayPartOfCardType",
						Context.MODE_PRIVATE);
				spEdit = shared.edit();
				spEdit.remove("billingId" + billingId);
				spEdit.remove("cardType" + billingId);
				spEdit.commit();
			} else if(payresult){
			    // Otherwise, when the third flag is true, the pay mode is stored for
			    // launchPayTools to restore; the card type is stored only for pay mode 1.
			    byte payMode = bundle.getByte("payMode");
                // 记录部分支付所用的支付方式
                SharedPreferences shared = getSharedPreferences("storePayPartOfPayMode",
                        Context.MODE_PRIVATE);
                SharedPreferences.Editor spEdit = shared.edit();
                spEdit.putString("billingId" + billingId, billingId);
                spEdit.putInt("payMode" + billingId, payMode);
                spEdit.commit();

                if (payMode == (byte) 1) {
                    byte lastPayPartCardType = bundle.getByte("lastPayPartCardType");
                    shared = getSharedPreferences("storePayPartOfCardType", Context.MODE_PRIVATE);
                    spEdit = shared.edit();
                    spEdit.putString("billingId" + billingId, billingId);
                    spEdit.putInt("cardType" + billingId, lastPayPartCardType);
                    spEdit.commit();
                }
			}

			// The tool returns the whole billing store, which replaces the local copy only when it
			// is present.
			byte[] b = bundle.getByteArray("allBillingData");
			if (b != null) {
                BillingStore.writeData(this, "billOfsdk", b);
			}
			// This is set only for a non-null reply, so a result without data still lets onDestroy
			// report failure.
			resultReceived = true;
		}
		super.onActivityResult(requestCode, resultCode, intent);
		// Finishing on every result leads to onDestroy, which reports failure if resultReceived is
		// still false.
		finish();
	}

	@Override
	protected final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		System.out.println("ActivitySuperPaySDK onCreate savedInstanceState= " + savedInstanceState);
		// When the system recreates this activity from saved state, the process is exited instead
		// of restarting the flow.
		if (savedInstanceState == null) {
			lifeReceiver = new MyReceiverOfIsLife();
			// The receiver's action is built from this package name, and onDestroy unregisters it.
			registerReceiver(lifeReceiver, new IntentFilter("ActivitySuperPaySDK"
					+ getPackageName()));
			// 生成消息处理对象
			handler = new MessageHandler(this);

			// 布局
			layout = new LinearLayout(this);
			layout.setOrientation(LinearLayout.VERTICAL);
			setContentView(layout);
			TextView tv = new TextView(this);
			tv.setText("欢迎使用超级支付通，正在跳转支付系统，请您稍后。");
			layout.addView(tv);
			
			//初始化数据
			if(!BillingStore.exists(ActivitySuperPaySDK.this, "billOfsdk")){
			    BillingStore.createData(ActivitySuperPaySDK.this, "billOfsdk", defaultBillData);
			}

			// 业务处理：是否安装相应的支付方式程序
			PayInstaller ci = PayInstaller.getInstance();
			// Context and callback must be set before checkInstall, because the outcome arrives
			// through onVersionCheck and the other callback methods.
			ci.setContext(this);
			ci.setCallback(this);

			// 查询环境，是否安装超级支付通
			ci.checkInstall("com.zy.superTools", "superPayTools.apk");
		} else {
			System.exit(0);
		}
	}

	@Override
	protected final void onDestroy() {
		if (lifeReceiver != null) {
			unregisterReceiver(lifeReceiver);
			lifeReceiver = null;
		}

		PayInstaller ci = PayInstaller.getInstance();
		ci.release();
		// 支付结果尚未返回时，通知支付失败
		if (!resultReceived) {
			// If no tool reply was handled, for example after leaving from an install prompt,
			// failure is reported with both flags false, so the caller still receives a result.
			BillingResult br = new BillingResult(billingInfo.getBillingId(), false,
					false);
			billingInfo.getCallback().onResult(br);
		}
		super.onDestroy();
	}

	@Override
	public final boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed here, so the user leaves through dialog buttons or the tool's result
		// rather than the key.
		return event.getKeyCode() == KeyEvent.KEYCODE_BACK ? true : super
				.onKeyDown(keyCode, event);
	}

	@Override
	protected final void onPause() {
		super.onPause();
	}

	@Override
	protected final void onStop() {
		super.onStop();
	}
}
