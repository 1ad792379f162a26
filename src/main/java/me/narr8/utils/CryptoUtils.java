/*
 * Decrypts AES-CBC streams whose key and IV are given as hex strings. Also keeps one RSA key pair
 * per user token, generated lazily and stored as Base64 in shared preferences, and uses its
 * private key to decrypt hex-encoded RSA data back into hex. hexStringToByteArray feeds both
 * ciphers. The preference store is first bound to ExActivity.lastActivity, so key access needs an
 * activity to have been recorded.
 */
package me.narr8.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import me.narr8.extended.classes.ExActivity;

public class CryptoUtils {
	private static final int BUFFER_SIZE = 10240;
    private static RSAPreferenceManager rsaPreferenceManager;
    private static String PREF_RSA_PRIVATE = "privateRSA";
    private static String PREF_RSA_PUBLIC = "publicRSA";

	/**
	 * Copies all decrypted bytes to out in 10240-byte blocks. Any exception is rethrown, and both
	 * streams are closed in finally whether or not decryption succeeded.
	 */
	public static void decryptAESStream(InputStream in, OutputStream out,
			String aesKey, String aesIv) throws Exception {
		try {
			SecretKey skey = new SecretKeySpec(hexStringToByteArray(aesKey),
					"AES");
			byte[] iv = hexStringToByteArray(aesIv);

			Cipher dcipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
			dcipher.init(Cipher.DECRYPT_MODE, skey,
					new IvParameterSpec(iv));
			CipherInputStream cis = new CipherInputStream(in, dcipher);
			byte[] block = new byte[BUFFER_SIZE];

			int i = 0;
			while ((i = cis.read(block)) != -1) {
				out.write(block, 0, i);
			}
		} catch (Exception e) {
			throw e;
		} finally {
			try {
				out.close();
			} catch (Exception e) {
			}
			try {
				in.close();
			} catch (Exception e) {
			}
		}
	}
	
	/**
	 * Returns a decrypting wrapper without reading anything; the caller owns and must close it.
	 * Any setup failure, such as a bad key, IV or cipher name, is swallowed and null is returned.
	 */
	public static InputStream getDecryptAESStream(InputStream in,
			String aesKey, String aesIv) throws Exception {
			CipherInputStream cis = null;
		try {
			SecretKey skey = new SecretKeySpec(hexStringToByteArray(aesKey), "AES");
			byte[] iv = hexStringToByteArray(aesIv);

			Cipher dcipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
			dcipher.init(Cipher.DECRYPT_MODE, skey,
					new IvParameterSpec(iv));
			cis = new CipherInputStream(in, dcipher);
		} catch (Exception e) {}

		return cis;
	}

	/**
	 * Reads two hex digits per byte, high nibble first; for example "0aff" gives {0x0a,
	 * (byte)0xff}. An odd-length string throws on its last character.
	 */
	private static byte[] hexStringToByteArray(String s) {
		int len = s.length();
		byte[] data = new byte[len / 2];
		for (int i = 0; i < len; i += 2) {
			data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4) + Character
					.digit(s.charAt(i + 1), 16));
		}
		return data;
	}

    /**
     * Generates only when no private key is stored. The PKCS#8 private and X.509 public encodings
     * of a 3072-bit pair are saved as Base64. Failures are only logged, leaving the stored values
     * empty.
     */
    public static void initRSAKeys() {
        if (getRSAPreferenceManager().getString(PREF_RSA_PRIVATE).equals("")) {
            try {
                KeyPair keyPair;
                byte[] pri;
                byte[] pub;
                KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
                kpg.initialize(3072);
                keyPair = kpg.genKeyPair();
                pri = keyPair.getPrivate().getEncoded();
                pub = keyPair.getPublic().getEncoded();
                String b64public = Base64.encode(pub);
                String b64private = Base64.encode(pri);
                Log.w("STORYAPP", "SEC PUB = " + Base64.encode(pub));
                getRSAPreferenceManager().setValue(PREF_RSA_PRIVATE,b64private);
                getRSAPreferenceManager().setValue(PREF_RSA_PUBLIC,b64public);
            } catch (Exception e) {
                Log.e("STORYAPP", e.getMessage(), e);
            }
        }
    }

    /**
     * Triggers key generation on first use when no public key is stored yet.
     */
    public static String getPublicRSAKey(){
        if (getRSAPreferenceManager().getString(PREF_RSA_PUBLIC).equals("")) {
            initRSAKeys();
        }
        return getRSAPreferenceManager().getString(PREF_RSA_PUBLIC);
    }
    public static String getPrivateRSAKey(){
        if (getRSAPreferenceManager().getString(PREF_RSA_PRIVATE).equals("")) {
            initRSAKeys();
        }
        return getRSAPreferenceManager().getString(PREF_RSA_PRIVATE);
    }

    /**
     * Expects hex ciphertext and a Base64 PKCS#8 private key, and returns the plaintext bytes as
     * lowercase hex. Cipher and key errors propagate to the caller.
     */
    public static String decryptRSAString(String dataAsString,String prK) throws Exception{
        String result = null;
        byte[] data = hexStringToByteArray(dataAsString);
        Cipher dcipher = Cipher.getInstance("RSA/NONE/PKCS1Padding");
        PrivateKey pk;
        pk = KeyFactory.getInstance("RSA").generatePrivate(
                new PKCS8EncodedKeySpec(Base64.decode(prK)
                )
        );
        dcipher.init(Cipher.DECRYPT_MODE, pk);
        byte[] decipher = null;
        decipher = dcipher.doFinal(data);
        result = bytesToHex(decipher);
        return result;
    }

    /**
     * Emits two lowercase digits per byte with zero padding; for example {0x0a, (byte)0xff} gives
     * "0aff". A null array gives null and an empty array gives "".
     */
    public static String bytesToHex(byte[] data) {
        if (data==null) {
            return null;
        } else {
            int len = data.length;
            String str = "";
            for (int i=0; i<len; i++) {
                if ((data[i]&0xFF)<16)
                    str = str + "0" + java.lang.Integer.toHexString(data[i]&0xFF);
                else
                    str = str + java.lang.Integer.toHexString(data[i]&0xFF);
            }
            return str;
        }
    }

    private static class RSAPreferenceManager extends PreferenceManager {
        public RSAPreferenceManager(Context context, String _preferences) {
            super(context, _preferences);
        }

        // Key store is kept separately per user token and dev mode
        @Override
        protected synchronized SharedPreferences getSharedPreferences() {
            if (instancePref == null) {
                instancePref = context.getSharedPreferences(
                        preferences + Constants.TOKEN + ExActivity.DEV_MODE.toString(),
                        Context.MODE_PRIVATE);
            }
            return instancePref;
        }

    }

    /**
     * Created once per process, with base name "KEY_STORE" and whichever activity is current at
     * first use.
     */
    private static RSAPreferenceManager getRSAPreferenceManager() {
        if (rsaPreferenceManager == null) {
            rsaPreferenceManager = new RSAPreferenceManager(ExActivity.lastActivity
                    , "KEY_STORE");
        }
        return rsaPreferenceManager;
    }

}
