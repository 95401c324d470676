/*
 * Stores cache entries as plain files in a "ya_cache" folder under the app's external files
 * directory, one file per entry name. Every operation first resolves that folder. When external
 * storage is unavailable the folder resolves to null, so isMounted is false, reads return null,
 * writes do nothing and removals report false. Reads, writes and deletions take one shared lock,
 * so within an instance a reader never sees a file while it is being written; listing does not
 * take the lock.
 */
package ru.yandex.afisha.cache;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import ru.yandex.afisha.util.StreamUtils;
import ru.yandex.common.util.Log;

public class ExternalCacheContainer implements CacheContainer {
	
	/**
	 * These limits are only reported through getMaxSize and getRemoveSize; nothing in this class
	 * measures or trims the folder.
	 */
	private static final long MAX_CACHE_SIZE = 30 * 1024 * 1024; // 30 Mb
	
	private static final long REMOVE_SIZE = 5 * 1024 * 1024; // 5 Mb
	
	private static final String LOG_TAG = ExternalCacheContainer.class.getName();

	private final Object monitor = new Object();
	
	@Override
	public boolean isMounted(Context context) {
		return getCacheDirPath(context) != null;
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
		// A missing entry and a read error both leave this null, so callers can't tell them apart.
		byte[] data = null;
		File rootDir = getCacheDirPath(context);
		if (rootDir != null) {
			File file = new File(rootDir, fileName);
			if (file.exists() && file.isFile()) {
				synchronized (monitor) {
					FileInputStream in = null;
					try {
						in = new FileInputStream(file);
						data = StreamUtils.readBytesFromStream(in);
					} catch (IOException e) {
						Log.e(LOG_TAG, e.getMessage(), e);
					} finally {
						StreamUtils.close(in);
					}
				}
			}
		}
		return data;
	}

	@Override
	public void saveDataToFile(Context context, String fileName, byte[] data) {
		File rootDir = getCacheDirPath(context);
		if (rootDir != null) {
			// The folder is created on first write; if mkdirs fails, the data is dropped without a
			// log entry.
			if (rootDir.exists() || rootDir.mkdirs()) { 
				File file = new File(rootDir, fileName);
				synchronized (monitor) {
					FileOutputStream out = null;
					try {
						out = new FileOutputStream(file);
						out.write(data);
					} catch (IOException e) {
						Log.e(LOG_TAG, e.getMessage(), e);
						// A part-written file would be read back as whole data.
						file.delete();
					} finally {
						StreamUtils.close(out);
					}
				}
			}
		}		
	}

	@Override
	public boolean removeFile(Context context, String fileName) {
		boolean isSuccessful = false;
		File rootDir = getCacheDirPath(context);
		if (rootDir != null) {
			synchronized (monitor) {
				isSuccessful = new File(rootDir, fileName).delete();
			}
		}
		return isSuccessful;
	}	
	
	@Override
	public boolean clearCache(Context context) {
		boolean isSuccessful = false;
		File rootDir = getCacheDirPath(context);
		if (rootDir != null) {
			// Starts true so a folder that is absent or empty (listFiles gives null or nothing)
			// counts as cleared. A single failed delete turns it false, but the loop still tries
			// the remaining files.
			isSuccessful = true;		
			synchronized (monitor) {
				File[] cacheFiles = rootDir.listFiles();
				if (cacheFiles != null) {
					for (File f : cacheFiles) {
						if (!f.delete()) {
							isSuccessful = false;
						}
					}
				}
			}
		}		
		return isSuccessful;
	}

	@Override
	public List<String> getAllFiles(Context context) {
		List<String> fileNames = new ArrayList<String>();
		File rootDir = getCacheDirPath(context);
		if (rootDir != null) {
			File[] files = rootDir.listFiles();
			if (files != null) {
				files = rootDir.listFiles();
				for (File file : files) {
					// Only regular files are listed, by bare name, the same form the other methods
					// take.
					if (file.isFile()) {
						fileNames.add(file.getName());
					}
				}
			}
		}
		return fileNames;
	}
	
	private File getCacheDirPath(Context context) {
		File filesDir = context.getExternalFilesDir(null);
		// getExternalFilesDir returns null when shared storage isn't available; that null is what
		// every public method checks.
		return filesDir != null ? new File(filesDir, "ya_cache") : null;
	}
}
