/*
 * Routes encryption, decryption and plain Base64 decoding through one routine that builds a fresh
 * cipher on each call and picks its step by mode; any failure is logged and turns into an empty
 * string, so callers never see an exception.
 */
package ch.selrovio.android.orbital;

import android.util.Base64;
import android.util.Log;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/*
 * Encrypter - AES encryption of the texts the game exchanges with the score server, carried as Base64 text
 */

public class Encrypter{
	/**
	 * 16 ASCII characters give 16 key bytes, so the cipher runs as AES-128.
	 */
	private static final byte[] KEY="OrbitalScoreKey1".getBytes();

	public static String encrypt(String input){ return crypt(Cipher.ENCRYPT_MODE,input); }
	public static String decrypt(String input){ return crypt(Cipher.DECRYPT_MODE,input); }
	public static String decodeBase64(String input){ return crypt(0,input); }

	/**
	 * Mode 0 only decodes the Base64 text. Input that fails gives "".
	 */
	private static String crypt(int mode,String input){
		try{
			Cipher cipher=Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(mode==0?Cipher.DECRYPT_MODE:mode,new SecretKeySpec(KEY,"AES"));
			if(mode==Cipher.ENCRYPT_MODE)
				return Base64.encodeToString(cipher.doFinal(input.getBytes("UTF-8")),Base64.NO_WRAP);
			byte[] data=Base64.decode(input,Base64.DEFAULT);
			// Decryption and mode 0 both start from Base64, so text that is not Base64 or not a
			// whole number of AES blocks fails here and gives "".
			return new String(mode==0?data:cipher.doFinal(data),"UTF-8");
		}catch(Exception e){
			Log.e("Orbital","Encrypter: "+input,e);
			return "";
		}
	}
}
