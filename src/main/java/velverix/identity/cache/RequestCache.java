/*
 * Keeps pending requests as small text files in a cache folder under the files directory, one file
 * per request named by its save time in milliseconds. Saving writes version, url and data lines,
 * and loading reads every file back into a CachedRequest that records its file name, which
 * deleteRequest later uses. A single eagerly created instance serves all callers.
 */
package velverix.identity.cache;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;

public class RequestCache {

	private static RequestCache instance = new RequestCache();

	private RequestCache() {

	}

	public static RequestCache getInstance() {
		return instance;
	}

	/**
	 * The buffer is sized from the file length in bytes; any error returns null, and the stored
	 * name lets the caller delete this file later.
	 */
	private CachedRequest readRequest(final File file) {
		CachedRequest ret = null;
		FileReader f = null;
		try {
			f = new FileReader(file);
			final char[] chars = new char[(int) file.length()];
			f.read(chars);
			ret = new CachedRequest(chars);
			ret.setFileName(file.getName());
		} catch (final Exception e) {
			return null;
		} finally {
			if (f != null) {
				try  {
					f.close();
				} catch(final IOException e) {
				}
			}
		}
		return ret;
	}

	private File getCacheDir(final Context context) {
		return new File(context.getFilesDir(), "AFRequestCache");
	}

	public void ensureCacheDir(Context context) {
		try {
			if (!getCacheDir(context).exists()) {
				getCacheDir(context).mkdir();
			}
		} catch (Exception e) {

		}
	}

	/**
	 * A missing file is ignored.
	 */
	public void deleteRequest(final String fileName, final Context context) {
		final File cacheDir = getCacheDir(context);
		final File f = new File(cacheDir, fileName);
		if (f.exists()) {
			try {
				f.delete();
			} catch (final Exception e) {
			}
		}
	}

	/**
	 * When the folder is missing it is created and this request is not saved; saving also stops
	 * once more than 40 files exist, and two saves in the same millisecond append to one file.
	 */
	public void saveRequest(final CachedRequest request, final Context context) {
		OutputStreamWriter out = null;
		try {
			File cacheDir = getCacheDir(context);
			if (!cacheDir.exists()) {
				cacheDir.mkdir();
				return;
			}
			File[] existing = cacheDir.listFiles();
			if (null != existing && existing.length > 40) {
				return;
			}

			File cacheFile = new File(getCacheDir(context), Long.toString(System.currentTimeMillis()));
			cacheFile.createNewFile();
			out = new OutputStreamWriter(new FileOutputStream(cacheFile.getPath(), true));
			out.write("version=");
			out.write(request.getVersion());
			out.write('\n');
			out.write("url=");
			out.write(request.getUrl());
			out.write('\n');
			out.write("data=");
			out.write(request.getData());
			out.write('\n');
			out.flush();
		} catch (Exception e) {

		} finally {
			if (null != out) {
				try {
					out.close();
				} catch (final IOException e) {
				}
			}
		}
	}


	/**
	 * The list may contain null entries for files that could not be read; a missing folder is
	 * created and gives an empty list, and listFiles returns entries in no set order.
	 */
	public List<CachedRequest> loadAllRequests(final Context context) {
		List<CachedRequest> ret = new ArrayList<CachedRequest>();
		try {
			File cacheDir = getCacheDir(context);
			if (!cacheDir.exists()) {
				cacheDir.mkdir();
				return ret;
			}
			File[] existing = cacheDir.listFiles();
			for(File f : existing) {
				ret.add(readRequest(f));
			}
		} catch (Exception e) {

		}

		return ret;
	}
}
