/*
 * Stores cache entries in the app's private internal files area through Context file calls. A
 * "cache_" prefix is added to each entry name so cache files can be told apart from the app's
 * other files. Internal storage is assumed to be present, so isMounted is always true. Reads,
 * writes and deletions share one lock per instance; a failed read gives null and a failed write
 * deletes the partial file.
 */
package ru.yandex.afisha.cache;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;

import ru.yandex.afisha.util.StreamUtils;

public class InternalCacheContainer implements CacheContainer {
	
	/**
	 * clearCache deletes only names with this prefix, leaving the app's other private files alone.
	 */
	private static final String CACHE_PREFIX = "cache_";
	
	private static final long MAX_CACHE_SIZE = 5 * 1024 * 1024; // 5 Mb
	
	private static final long REMOVE_SIZE = 2 * 1024 * 1024; // 2 Mb
	
	private static final String LOG_TAG = InternalCacheContainer.class.getName();
	
	private final Object monitor = new Object();
	
	@Override
	public boolean isMounted(Context context) {
		return true;
	}
	
	@Override
	public long getMaxSize() {
		return MAX_CACHE_SIZE;
	}
	
	@Override
	public long getRemoveSize() {
		return REMOVE_SIZE;
	}
	
	@Override
	public byte[] readDataFromFile(Context context, String fileName) {
		synchronized (monitor) {
			byte[] data = null;
			InputStream in = null;
			try {
				in = context.openFileInput(getFileName(fileName));
				data = StreamUtils.readBytesFromStream(in);
			} catch (IOException e) {
			} finally {
				StreamUtils.close(in);
			}
			return data;
		}
	}

	@Override
	public void saveDataToFile(Context context, String fileName, byte[] data) {
		synchronized (monitor) {
			OutputStream out = null;
			try {
				// MODE_PRIVATE replaces any existing entry of the same name instead of appending
				// to it.
				out = context.openFileOutput(getFileName(fileName), Context.MODE_PRIVATE);
				out.write(data);
			} catch (IOException e) {
				// A part-written file would be read back as whole data.
				context.deleteFile(getFileName(fileName));
			} finally {
				StreamUtils.close(out);
			}
		}
	}

	private String getFileName(String fileName) {
		return CACHE_PREFIX + fileName;
	}

	@Override
	public boolean removeFile(Context context, String fileName) {
		synchronized (monitor) {
			return context.deleteFile(getFileName(fileName));
		}
	}
	
	@Override
	public boolean clearCache(Context context) {
		boolean isSuccessful = true;
		synchronized (monitor) {
			for (String fileName : context.fileList()) {
				if (fileName.startsWith(CACHE_PREFIX)) {
					if (!context.deleteFile(fileName)) {
						Log.d(LOG_TAG, "The file has not been removed from internal: " + fileName);
						isSuccessful = false;
					}
				}
			}
		}
		return isSuccessful;
	}

	@Override
	public List<String> getAllFiles(Context context) {
		// Names come straight from fileList(), with the prefix still on them.
		return Arrays.asList(context.fileList());
	}
}
