/*
 * Stores each named record as a whole file in the app's private storage, read and written in one
 * piece.
 */
package payment.superPaySdk;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

//支付数据的存储：应用私有目录下的文件，一个名字一个文件。
final class BillingStore {
	private BillingStore() {
	}

	static boolean exists(Context context, String name) {
		return context.getFileStreamPath(name).exists();
	}

	static void createData(Context context, String name, byte[] data) {
		writeData(context, name, data);
	}

	// 读出全部数据；没有该数据时返回null
	static byte[] readData(Context context, String name) {
		// Reads the file in 1024-byte chunks until end of stream. Any exception, including a
		// missing file, gives null.
		try (InputStream is = context.openFileInput(name)) {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			for (int n; (n = is.read(buf)) != -1;) {
				baos.write(buf, 0, n);
			}
			return baos.toByteArray();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	static void writeData(Context context, String name, byte[] data) {
		// MODE_PRIVATE replaces any earlier content. Failures are only printed, so callers cannot
		// tell that a write failed.
		try (OutputStream os = context.openFileOutput(name, Context.MODE_PRIVATE)) {
			os.write(data);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
