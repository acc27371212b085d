/*
 * Provides one installation ID per app install, cached in memory and kept in a private
 * SharedPreferences file. The synchronized lookup checks memory, then preferences, then a file in
 * the files directory that is read and deleted, and otherwise generates a new ID. Whatever value
 * is found is saved back to preferences, so later calls never reach the file or the generator.
 */
package velverix.identity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Random;
import java.util.UUID;

public class InstallationId {
	private static String cachedId = null;

	/**
	 * Any failure while reading, generating or saving is rethrown unchecked, and cachedId may
	 * already hold the value when that happens.
	 */
	public synchronized static String getInstallationId(final Context context) {
		if (null == cachedId) {
			final String storedId = loadStoredId(context);
			if (null != storedId) {
				cachedId = storedId;
			} else {
				final File installation = new File(context.getFilesDir(),
						"AF_INSTALLATION");
				try {
					if (!installation.exists()) {
						cachedId = generateInstallationId(context);
					} else {
						cachedId = readIdFile(installation);
						installation.delete();
					}
					saveInstallationId(context, cachedId);
				} catch (final Exception e) {
					throw new RuntimeException(e);
				}
			}
		}
		return cachedId;
	}

	/**
	 * Decodes the bytes with the platform default charset; an I/O error yields an empty string
	 * rather than null.
	 */
	private static String readIdFile(final File installation) {
		byte[] bytes = null;
		RandomAccessFile f = null;
		try {
			f = new RandomAccessFile(installation, "r");
			bytes = new byte[(int) f.length()];
			f.readFully(bytes);
		} catch (final IOException e) {
		} finally {
			if (f != null) {
				try {
					f.close();
				} catch (final IOException e) {
				}
			}
		}
		return new String(bytes == null ? new byte[0] : bytes);
	}

	/**
	 * apply writes asynchronously from API 9; older systems fall back to a blocking commit.
	 */
	@SuppressLint("CommitPrefEdits")
	private static void saveInstallationId(final Context context,
			final String id) {
		final SharedPreferences prefs = context.getSharedPreferences(
				"appsflyer-data", Context.MODE_PRIVATE);
		final SharedPreferences.Editor editor = prefs.edit();
		editor.putString("AF_INSTALLATION", id);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			editor.apply();
		} else {
			editor.commit();
		}
	}

	/**
	 * From API 9 the ID is first install time in ms, a dash and an absolute random long, so a time
	 * of 1000 and a random value of -42 give "1000-42"; older systems get a random UUID.
	 */
	private static String generateInstallationId(final Context context)
			throws PackageManager.NameNotFoundException {
		final PackageManager manager = context.getPackageManager();
		final PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
		String id;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			id = info.firstInstallTime + "-"
					+ Math.abs(new Random().nextLong());
		} else {
			id = UUID.randomUUID().toString();
		}
		return id;
	}

	/**
	 * Returns null when no ID has been saved, which makes getInstallationId check the file.
	 */
	private static String loadStoredId(final Context context) {
		final SharedPreferences prefs = context.getSharedPreferences(
				"appsflyer-data", Context.MODE_PRIVATE);
		return prefs.getString("AF_INSTALLATION", null);
	}

}
