/*
 * Encrypts and decrypts strings with AES in CBC mode with PKCS5 padding. The key is derived by
 * password-based derivation from the device's ANDROID_ID setting, together with a fixed salt and a
 * fixed IV. Both methods repeat the same derivation on every call, so decrypting needs the same
 * ANDROID_ID that was read when encrypting. Ciphertext travels as Base64 text. On any exception
 * either method prints the stack trace and returns the empty string.
 */
package com.hp.hpsa.Common;

import android.content.Context;
import android.provider.Settings;
import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class CryptographyUtil
{
	private static final String PBE_ALGORITHM = "PBEWithSHA256And256BitAES-CBC-BC";
	private static final String CIPHER_ALGORITHM = "AES/CBC/PKCS5Padding";
	private static final byte[] iv = "SaAswLdD0dDdaAaA".getBytes();
	private static final byte[] salt = "+E=6}".getBytes();
	private static final int NUM_OF_ITERATIONS = 1000;
	private static final int KEY_SIZE = 256;
	private Context context;
    
	public CryptographyUtil(Context context) 
	{
		this.context = context;
	}

	public String encrypt(String plainText) 
	{
		String finalText = "";
		try 
		{
			String secret = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
			// The derivation runs 1000 iterations and requests a 256-bit key.
			PBEKeySpec pbeKeySpec = new PBEKeySpec(secret.toCharArray(), salt, NUM_OF_ITERATIONS, KEY_SIZE);
			SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(PBE_ALGORITHM);
			SecretKey key = keyFactory.generateSecret(pbeKeySpec);
			// The derived key bytes are rewrapped as a plain AES key so the AES/CBC cipher accepts
			// them.
			SecretKey privateKey = new SecretKeySpec(key.getEncoded(), "AES");

			IvParameterSpec ivSpec = new IvParameterSpec(iv);
			Cipher encCipher = Cipher.getInstance(CIPHER_ALGORITHM);
			encCipher.init(Cipher.ENCRYPT_MODE, privateKey, ivSpec);
			// getBytes uses the platform default charset, and decrypt rebuilds the string with new
			// String, which uses the same default. The round trip depends on both sides using that
			// same charset.
			byte[] cipherText = encCipher.doFinal(plainText.getBytes());
			// Flag 0 is Base64.DEFAULT, which inserts line breaks into long output. decode with
			// the same flag accepts them.
			finalText = Base64.encodeToString(cipherText, 0);
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		return finalText;
	}
	
	public String decrypt(String cipherText) 
	{
		String finalText = "";
		try 
		{
			String secret = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
			PBEKeySpec pbeKeySpec = new PBEKeySpec(secret.toCharArray(), salt, NUM_OF_ITERATIONS, KEY_SIZE);
			SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(PBE_ALGORITHM);
			SecretKey key = keyFactory.generateSecret(pbeKeySpec);
			SecretKey privateKey = new SecretKeySpec(key.getEncoded(), "AES");

			IvParameterSpec ivSpec = new IvParameterSpec(iv);
			Cipher decCipher = Cipher.getInstance(CIPHER_ALGORITHM);
			decCipher.init(Cipher.DECRYPT_MODE, privateKey, ivSpec);
			// A different key or altered text normally fails the padding check, which makes this
			// method return "".
			byte[] decryptedText = decCipher.doFinal(Base64.decode(cipherText, 0));
			finalText = new String(decryptedText);
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		return finalText;
	}
}
