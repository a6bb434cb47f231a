/*
 * Provides the shared base for sync modules: each subclass gives a module name and turns an extras
 * Bundle into a result Bundle. Static helpers build the default result bundle and store objects as
 * UTF-8 JSON in a per-account data directory. That directory is resolved as
 * base/Account_<id>/Data, and each level is created on demand. One class-wide read/write lock lets
 * reads run together but keeps every write apart from all other reads and writes, across every
 * subclass and account.
 */
package unnamed;

import android.content.Context;
import android.os.Bundle;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public abstract class BaseSyncModule {

	protected Context context;
	protected HashMap<Integer, AtomicBoolean> syncFlags;

	public abstract String getModuleName();

	public abstract Bundle handleSync(Bundle extras);

	protected BaseSyncModule(Context context){
		this.context = context;
		syncFlags = new HashMap<Integer, AtomicBoolean>();
	}

	public Context getContext(){
		return context;
	}

	public static final String KEY_ACTION = "REALTIME_PROVISIONING_INTENT_ACTION";
	public static final String KEY_UPDATE_SUCCESS = "UPDATE_SUCCESS";
	public static final String KEY_UPDATE_RESULT = "UPDATE_RESULT_BUNDLE";

	public static final String KEY_FULL_SYNC = "EXTRA_IS_FULL_SYNC";
	public static final String KEY_SESSION_INFO = "EXTRA_SESSION_INFO";
	public static final String KEY_PROVISION_JSON = "EXTRA_PROVISION_JSON";

	/**
	 * Gives the failure shape of a result: the action name with KEY_UPDATE_SUCCESS false. The
	 * subclasses below return it as is for failures, and build a fresh bundle with true on
	 * success.
	 */
	public static Bundle createActionBundle(String action){
		Bundle out = new Bundle();
		out.putString(KEY_ACTION, action);
		out.putBoolean(KEY_UPDATE_SUCCESS, false);
		return out;
	}

	public static final String TEAMWORK_DIR_NAME = "Teamwork3.0";
	public static final String ACCOUNT_DIR_FORMAT = "Account_%s";
	public static final String DATA_DIR_NAME = "Data";

	/**
	 * The lock is static, so a write by one module blocks reads in every other module, even ones
	 * for a different account or file.
	 */
	private static final ReadWriteLock rwLock = new ReentrantReadWriteLock();
	private static final Lock readLock = rwLock.readLock();
	private static final Lock writeLock = rwLock.writeLock();


	/**
	 * Returns null on any exception, such as a missing file or bad JSON. Resolving the path inside
	 * the lock also creates the account directories as a side effect. getPushMapping passes
	 * String.class here to read back a JSON string.
	 */
	public static <T> T readObjectFromFile(Context context, int accountId, String filename, Type classType){
		readLock.lock();
		try{
			String fn = resolveDataFilePath(context, accountId, filename);
			File file = new File(fn);
			FileInputStream fis = new FileInputStream(file);
			BufferedReader br = new BufferedReader(new InputStreamReader(fis, "UTF-8"));
			T result = SharedInstanceHolder.getInstance().fromJson(br, classType);
			fis.close();
			return result;
		}catch(Exception e){
			e.printStackTrace();
			return null;
		}finally {
			readLock.unlock();
		}
	}

	/**
	 * Returns false only when an IOException occurs. FileOutputStream truncates any existing file,
	 * so each write replaces the stored content wholesale.
	 */
	public static boolean writeObjectToFile(Context context, int accountId, Object obj, String filename){
		writeLock.lock();
		boolean newFile = true;
		String out = SharedInstanceHolder.getInstance().toJson(obj);
		try {
			String fn = resolveDataFilePath(context, accountId, filename);
			File file = new File(fn);
			FileOutputStream fos = new FileOutputStream(file);
			fos.write(out.getBytes("UTF-8"));
			fos.close();
		} catch (IOException e) {
			e.printStackTrace();
			newFile = false;
		}finally {
			writeLock.unlock();
		}
		return newFile;
	}



	private String getDataFilePath(int accountId, String filename){
		return getAccountDataDir(context, accountId) + File.separator + filename;
	}
	private static String resolveDataFilePath(Context context, int accountId, String filename){
		return getAccountDataDir(context, accountId) + File.separator + filename;
	}


	/**
	 * Uses external storage when StorageUtils reports it available, and falls back to the app's
	 * internal files dir otherwise. mkdir creates just one level, so the parent must already
	 * exist.
	 */
	public static String getBaseDir(Context context){
		String path;
		if (StorageUtils.isExternalStorageAvailable()) {
			path = StorageUtils.getExternalStorageDir(context) + File.separator + TEAMWORK_DIR_NAME;
			File TBDir = new File(path);
			if (!TBDir.exists()) {
				TBDir.mkdir();
			}
		} else {
			path = context.getFilesDir().getAbsolutePath() + File.separator + TEAMWORK_DIR_NAME;
			File TBDir = new File(path);
			if (!TBDir.exists()) {
				TBDir.mkdir();
			}
		}
		return path;
	}
	public static String getAccountDir(Context context, int accountId){
		// Example: accountId 42 gives "<base>/Account_42".
		String dirPath = getBaseDir(context) + File.separator + String.format(ACCOUNT_DIR_FORMAT, Integer.toString(accountId));
		File accountDir = new File(dirPath);
		if(! accountDir.exists()){
			accountDir.mkdir();
		}
		return dirPath;
	}
	/**
	 * Calls getAccountDir, which calls getBaseDir, so each call makes sure every level exists,
	 * parent first. That order is what lets single-level mkdir succeed.
	 */
	public static String getAccountDataDir(Context context, int accountId){
		String dirPath = getAccountDir(context, accountId) + File.separator + DATA_DIR_NAME;
		File dataDir = new File(dirPath);
		if(!dataDir.exists()){
			dataDir.mkdir();
		}
		return dirPath;
	}


}
