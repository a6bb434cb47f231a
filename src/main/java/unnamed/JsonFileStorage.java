/*
 * Reads and writes single JSON objects as whole files, using the shared JSON helper from
 * ServiceLocator. One static read-write lock covers every file, so reads run alongside each other
 * while any write excludes all reads and writes in the process.
 */
package unnamed;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class JsonFileStorage {

    //---- Members ----

    private final static ReadWriteLock lock = new ReentrantReadWriteLock();
    private final static Lock readLock = lock.readLock();
    private final static Lock writeLock = lock.writeLock();

    //---- Methods ----

    public static <T> T readObject(final Context context, final File file, Type type) {
        // Any failure, such as a missing file or malformed JSON, is printed and yields null, so
        // both cases come back the same way.
        T t = null;
        readLock.lock();
        try {
            FileInputStream fis = new FileInputStream(file);
            BufferedReader reader = new BufferedReader(new InputStreamReader(fis, "UTF-8"));
            t = ServiceLocator.getJsonHelper().fromJson(reader, type);
            fis.close();
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        } finally {
            readLock.unlock();
        }
        return t;
    }

    /**
     * Replaces the whole file; returns false if serializing, opening or writing fails.
     */
    public static boolean writeObject(final Context context, final File file, Object object) {
        writeLock.lock();
        try {
            // Serializing happens before the stream is opened, so a toJson failure leaves the
            // existing file untouched; opening the stream is what truncates it.
            String json = ServiceLocator.getJsonHelper().toJson(object);
            FileOutputStream fos = new FileOutputStream(file);
            fos.write(json.getBytes());
            fos.close();
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        } finally {
            writeLock.unlock();
        }
    }

}
