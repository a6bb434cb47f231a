/*
 * Encrypts and decrypts files, bitmaps and byte arrays with AES/CBC/PKCS5Padding, and manages the
 * keys behind them. A random session secret, kept in SharedPreferences, serves as the salt. A
 * device key is derived by PBKDF2 from the device UUID and that salt. The master key that protects
 * files is generated once, stored encrypted under the device key, and cached statically. The
 * static context must be set before any key or preference method runs.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Pair;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class SecureFileCrypto {
	 private static final String PREFS_NAME = "SessionData";
	 private static final String SECRET_KEY_PREF = "SECRET_KEY";
	 private static final String SECRET_KEY_SALT_PREF = "SECRET_KEY_SALT";

	 /**
	  * Its first 16 bytes form the IV for createCipher and for the master key's own encryption;
	  * changing it would garble the first block of everything already encrypted, including the
	  * stored master key.
	  */
	 public static final String IV_SEED = "Teamwork";
    
    /**
     * Caches filled lazily by getMasterKey, getDeviceKey and getSessionSecret; null means not yet
     * loaded.
     */
    private static SecretKey masterKey = null;
    private static SecretKey deviceKey = null;
    private static String sessionSecret = null;
    
    /**
     * Must be assigned before any key lookup, because both preference access and the device UUID
     * read it.
     */
    public static Context context;

    /**
     * @param enc if the source is from encrypted source.
     */
    public static byte[] readFile(File f, boolean enc){
        byte[] data = null;
        // When enc is true, the whole file is streamed through a cipher that decrypts with the
        // master key; on IOException the trace is printed and null is returned.
        if(enc){	//read from encrypted file
            FileInputStream fis = null;
            CipherInputStream cis = null;
            try {
                fis = new FileInputStream(f);
                // create and init a Cipher instance
                Cipher c = createCipher(getMasterKey(), Cipher.DECRYPT_MODE);
                cis = new CipherInputStream(fis, c);
                // read
                data = FileUtils.readStreamBytes(cis);
            } catch (IOException e) {
                e.printStackTrace();
            }finally{
                // Closing the CipherInputStream also closes the FileInputStream beneath it, so the
                // second close normally has nothing left to do.
                if( cis != null){
                    try{
                        cis.close();
                    }catch(IOException e){
                        e.printStackTrace();
                    }
                }
                if( fis != null){
                    try{
                        fis.close();
                    }catch(IOException e){
                    }
                }
            }
        }else{
            // read from normal file directly
            data = FileUtils.readFileBytes(f);
        }
        return data;
    }

    /**
     * getImageSize
     * @param path image path
     * @param decrypt whether the image is encrypted.
     * @return Android Pair with width and height
     */
    public static Pair<Integer, Integer> getImageSize(String path, boolean decrypt) {
    	Pair<Integer, Integer> dimen;
    	 if(decrypt){
    		// Bitmap can decode the stream directly.
            BitmapFactory.Options o = new BitmapFactory.Options();
            // Only the header is parsed, so the bounds land in outWidth and outHeight without
            // allocating pixels.
            o.inJustDecodeBounds = true;
            InputStream is = null;
            InputStream ci = null;
            try {
                is = new FileInputStream(new File(path));
                Cipher cipher = createCipher(getMasterKey(), Cipher.DECRYPT_MODE);
                ci = new CipherInputStream( is, cipher );
                BitmapFactory.decodeStream( ci, null, o);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }finally{
                if( ci != null){
                    try{
                        ci.close();
                    }catch(IOException e){
                        e.printStackTrace();
                    }
                }
                if( is != null){
                    try{
                        is.close();
                    }catch(IOException e){
                        e.printStackTrace();
                    }
                }
            }
            // Read after the streams close; BitmapFactory sets these to -1 when it cannot decode
            // the stream.
            dimen = Pair.create(o.outWidth, o.outHeight);
    	}else{
    		dimen = BitmapUtils.getImageSize(path);
    	}
    	return dimen;
	}
    
    
    public static boolean saveBitmap(Bitmap bitmap, String fullPath, Bitmap.CompressFormat pngfmt, int qty, boolean enc){
        boolean result;
        if(enc){
            Cipher c = createCipher(getMasterKey(), Cipher.ENCRYPT_MODE);
            FileOutputStream fos = null;
            CipherOutputStream cos = null;
            try {
                fos = new FileOutputStream(fullPath);
                cos = new CipherOutputStream(fos, c);
                // The boolean returned by compress is not checked, so result is false only when an
                // exception is thrown.
                bitmap.compress(pngfmt, qty, cos);
                result = true;	//assume it's ok!
            } catch (Exception e) {
                e.printStackTrace();
                result = false;
            } finally {
                // The CipherOutputStream must close first, because its close finishes the cipher
                // and writes the final padded block into fos before fos closes.
                if (cos != null) {
                    try {
                        cos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }else{
            // save into normal file
            result = FileUtils.saveBitmap(bitmap, fullPath, pngfmt, qty);
        }
        return result;
    }

    /**
     * Encrypts a whole buffer in one doFinal call with the given key and IV; any exception,
     * including a null IV, is printed and yields null.
     */
    public static byte[] encrypt(byte[] cleartext, SecretKey secret, byte[] IV) {
        byte[] encryptedData = null;
        try {
            final Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
            byte[] initVector = new byte[16];
            // The IV is forced to 16 bytes, the AES block size: longer input is cut to its first
            // 16 bytes and shorter input leaves the tail zero. For example, an 8-byte IV fills
            // bytes 0–7 and bytes 8–15 stay 0.
            System.arraycopy(IV, 0, initVector, 0, IV.length > 16 ? 16 : IV.length);

            c.init(Cipher.ENCRYPT_MODE, secret, new IvParameterSpec(initVector));

            encryptedData = c.doFinal(cleartext);

        } catch (Exception e) {
            e.printStackTrace();
        }
        if (encryptedData != null) {
        	return encryptedData;
        } else {
	        // something failed
	        return null;
        }
    }

    /**
     * Inverse of encrypt with the same 16-byte IV rule; a wrong key or bad padding makes doFinal
     * throw, which is printed and turned into null.
     */
    public static byte[] decrypt(byte[] encrypted, SecretKey secret, byte[] IV) {
        byte[] decryptedData = null;
        try {
            final Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
            byte[] initVector = new byte[16];
            System.arraycopy(IV, 0, initVector, 0, IV.length > 16 ? 16 : IV.length);

            c.init(Cipher.DECRYPT_MODE, secret, new IvParameterSpec(initVector));

            decryptedData = c.doFinal(encrypted);

        } catch (Exception e) {
            e.printStackTrace();
        }
        if (decryptedData != null) {
         	return decryptedData;
        } else {
            // something failed
            return null;
        }
    }
    
    public static void encryptFile(File src, File dst) {
		// The master key is fetched before any file opens, so the first call may create and
		// persist it.
		Cipher cAES = SecureFileCrypto.createCipher(SecureFileCrypto.getMasterKey(), Cipher.ENCRYPT_MODE);
		FileInputStream fis = null;
		CipherOutputStream cos = null;
		try {
			fis = new FileInputStream(src);
			// Only the CipherOutputStream holds the FileOutputStream, so closing cos writes the
			// final block and closes dst; a missing src throws before dst is created.
			cos = new CipherOutputStream(new FileOutputStream(dst), cAES);
			copyStream(fis, cos);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
            if( cos != null){
                try{
                    cos.close();
                }catch(IOException e){
                    e.printStackTrace();
                }
            }
            if( fis != null){
                try{
                    fis.close();
                }catch(IOException e){
                    e.printStackTrace();
                }
            }
        }
    }
    
	public static void decryptFile(File src, File dst) {
		Cipher cAES = SecureFileCrypto.createCipher(SecureFileCrypto.getMasterKey(), Cipher.DECRYPT_MODE);
		CipherInputStream cis = null;
		FileOutputStream fos = null;
		try {
			cis = new CipherInputStream(new FileInputStream(src), cAES);
			fos = new FileOutputStream(dst);
			
			copyStream(cis, fos);
			// fos is flushed and closed before cis, which is fine because the input side needs no
			// final write.
			fos.flush();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
            if( fos != null){
                try{
                	fos.close();
                }catch(IOException e){
                    e.printStackTrace();
                }
            }
            if( cis != null){
                try{
                	cis.close();
                }catch(IOException e){
                    e.printStackTrace();
                }
            }
        }
	}
	
	/**
	 * Copies in 1,024-byte chunks until read returns -1 and never closes either stream; the
	 * callers close them.
	 */
	private static void copyStream(InputStream is, OutputStream os) throws IOException {
		byte[] buf = new byte[1024];
		int len;
		while ((len = is.read(buf)) != -1) {
			os.write(buf, 0, len);
		}
	}

    /**
     * Builds an AES/CBC/PKCS5Padding cipher for the given mode with IV_SEED's first 16 bytes as
     * the IV, so everything encrypted through it shares one IV; on any of the listed exceptions it
     * prints the trace and returns null.
     */
    public static Cipher createCipher(SecretKey secret, int mode){
        Cipher c = null;
        try {
            c = Cipher.getInstance("AES/CBC/PKCS5Padding");
            // get first 16 bytes from IV_SEED
            byte[] initVector = new byte[16];
            byte[] iv = IV_SEED.getBytes();
            System.arraycopy(iv, 0, initVector, 0, iv.length> 16 ? 16:iv.length);
            //init cipher with the given key and IV
            c.init(mode, secret, new IvParameterSpec(initVector));
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        } catch (InvalidAlgorithmParameterException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        }
        return c;
    }

    /**
     * @return master key as x'...' wrapping the array form of its Base64 bytes
     */
    public static String describeKey(){
        SecretKey key = getMasterKey();
        // Arrays.toString prints the Base64 text's bytes as decimal numbers; for example, a key
        // whose Base64 starts with "AB" gives x'[65, 66, ...]'.
        String stringKey = "x'" + Arrays.toString(Base64.encode(key.getEncoded(), Base64.NO_WRAP)) + "'";
        return stringKey;
    }

    public static SecretKey getMasterKey() {
    	if(masterKey == null) {
    		if(!TextUtils.isEmpty(loadEncryptedKey())) {
    			// This local array shadows the masterKey field, which is why the next line names
    			// the field through the class; the stored Base64 is decoded and then decrypted
    			// with the device key and IV_SEED.
    			byte[] masterKey = decrypt(Base64.decode(loadEncryptedKey(), Base64.NO_WRAP), getDeviceKey(), IV_SEED.getBytes());
    			// If decryption fails, decrypt returns null and the SecretKeySpec constructor
    			// throws IllegalArgumentException.
    			SecureFileCrypto.masterKey = new SecretKeySpec(masterKey, "AES");
    		}else {
    			try {
    				// First run: a fresh random secret becomes the PBKDF2 password and the stored
    				// session secret the salt, so the key is random and only its encrypted form is
    				// kept.
    				masterKey = deriveKey(generateSessionSecret().toCharArray(), getSessionSecret().getBytes());
    				// Rewrapped from its raw 32 bytes so that the key reports AES as its
    				// algorithm.
    				masterKey = new SecretKeySpec(masterKey.getEncoded(), "AES");
    				String encKeyString = Base64.encodeToString(encrypt(masterKey.getEncoded(), getDeviceKey(), IV_SEED.getBytes()), Base64.NO_WRAP);
    				saveEncryptedKey(encKeyString);
    			} catch (NoSuchAlgorithmException e) {
					// On failure masterKey stays null and null is returned, so the next call tries
					// again.
					e.printStackTrace();
				} catch (InvalidKeySpecException e) {
					e.printStackTrace();
				}
    		}
    	}
    	return masterKey;
    }
    
    public static SecretKey getDeviceKey() {
		if (deviceKey == null) {
			try {
				// The device UUID is the password and the session secret the salt, so the same
				// device and stored salt always give the same key; this lets the stored master key
				// be read again after the caches are cleared.
				deviceKey = deriveKey(DeviceInfo.getDeviceUuid(context).toCharArray(), getSessionSecret().getBytes());
				deviceKey = new SecretKeySpec(deviceKey.getEncoded(), "AES");
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			} catch (InvalidKeySpecException e) {
				e.printStackTrace();
			}
		}
		return deviceKey;
	}

    public static String getSessionSecret(){
        if(sessionSecret == null){
            sessionSecret = loadSalt();
        }
        // A stored value wins; a new secret is made only when none is stored, and it is saved at
        // once so the device key stays reproducible.
        if(sessionSecret == null){
            // session secret key(salt)
            try {
                sessionSecret = generateSessionSecret();
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            }
            if(sessionSecret != null){
                saveSalt(sessionSecret);
            }
        }
        return sessionSecret;
    }
    
    public static SecretKey deriveKey(char[] password, byte[] salt) throws NoSuchAlgorithmException, InvalidKeySpecException {
		final int KEY_LENGTH = 256;
        SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
        // PBKDF2 with HMAC-SHA1, 1,000 iterations and 256 output bits, giving a 32-byte AES-256
        // key.
        PBEKeySpec keySpec = new PBEKeySpec(password, salt, 1000, KEY_LENGTH);
        return factory.generateSecret(keySpec);
    }

    public static String generateSessionSecret() throws NoSuchAlgorithmException {
        // generate session secret
        final SecureRandom random = SecureRandom.getInstance("SHA1PRNG");
        byte[] ranSecret = new byte[20];     // 20 bytes => 160bits
        random.nextBytes(ranSecret);
        // 20 random bytes encode to 28 Base64 characters (7 groups of 4, the last one padded); the
        // text is ASCII, so later getBytes calls give the same bytes under any charset.
        return new String(Base64.encode(ranSecret, Base64.NO_WRAP));
    }

    /**
     * commit writes synchronously, and the four preference methods share the class lock, so a save
     * and a load do not interleave.
     */
    public synchronized static void saveEncryptedKey(String key) {
        SharedPreferences sessionPrefs = context.getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor de = sessionPrefs.edit();
        de.putString(SECRET_KEY_PREF, key);
        de.commit();
    }


    public synchronized static String loadEncryptedKey() {
        SharedPreferences sessionPrefs = context.getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
        // Returns null when no key has been saved yet, which getMasterKey treats as the first run.
        return  sessionPrefs.getString(SECRET_KEY_PREF, null);
    }

    public synchronized static void saveSalt(String salt) {
        SharedPreferences sessionPrefs = context.getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor de = sessionPrefs.edit();
        de.putString(SECRET_KEY_SALT_PREF, salt);
        de.commit();
    }

    public synchronized static String loadSalt() {
        SharedPreferences sessionPrefs = context.getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
        return sessionPrefs.getString(SECRET_KEY_SALT_PREF, null);
    }
    
    /**
     * Only the in-memory copies are dropped; stored preferences remain, so the next lookup reloads
     * the same keys.
     */
    public static void clearCache() {
    	masterKey = null;
    	deviceKey = null;
    	sessionSecret = null;
    }
}
