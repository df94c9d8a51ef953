/*
 * Derives an RC4 key from a login plus password and encrypts or decrypts byte arrays with it,
 * through JCE Cipher objects unless the static forceRC4local flag is set, when a local RC4 over a
 * key-scheduled table is used instead. Because the flag is static, one failed cipher lookup
 * switches every instance to the local path.
 */
package com.obdaria.common;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class Encrypter{
	public  Cipher cipherE;
	public  Cipher cipherD;
	private final byte[] statei = new byte[256];
	private int x;
	private int y;
	public static boolean forceRC4local=false;

	public Encrypter(String login, String Pass){
		if (login.isEmpty())
			return;
		// A null or empty password is replaced by a fixed default; others are right-padded with
		// spaces to eight characters, so "abc" becomes "abc     ".
		if (Pass == null || Pass.isEmpty())
			Pass="5904256707";
		else
			Pass=String.format("%1$-8s", Pass);
		String key=login+Pass;

		if (!forceRC4local){
			try {
				cipherE = Cipher.getInstance("RC4");
				SecretKeySpec skeyspec = new SecretKeySpec(key.getBytes(),"RC4");
				cipherE.init(Cipher.ENCRYPT_MODE, skeyspec);
				cipherD = Cipher.getInstance("RC4");
				cipherD.init(Cipher.DECRYPT_MODE, skeyspec);
			} catch (NoSuchAlgorithmException | NoSuchPaddingException  | InvalidKeyException e) {
				// Sets the static flag, so encrypt and decrypt use rc4 on this and every later
				// instance.
				forceRC4local=true;
				Log.get().println(null, null, Log.LEVEL_INFO, "SW DECRIPTION");
			}
		}

		// Use the given key, also when the cipher was found: the rc4 command may switch to this table later
		for (int x = 0; x< 256; x++)
			statei[x] = (byte) x;

		byte[] from=key.getBytes();
		if ((from == null) || (from.length == 0))
			throw new NullPointerException();
		// RC4 key scheduling on the state table
		int j=0;
		for (int i = 0; i < 256; i++){
			j = (j+(statei[i] & 0xFF)+(from[i % from.length] & 0xFF))&0xFF;
			byte t=statei[i];
			statei[i]=statei[j];
			statei[j]=t;
		}
	}

	private byte[] rc4(String message)
	{
		if (message == null)
			return null;
		return rc4(message.getBytes());
	}
	
	private synchronized byte[] rc4(byte[] in) {
		// Resetting x and y and cloning statei restarts the keystream on every call and keeps the
		// scheduled table intact, so rc4 applied twice returns the input.
		x=0;
		y=0;
		byte[] state=statei.clone();
		if (in == null)
			return null;
		
		byte[] result = new byte[in.length];
		for (int a = 0; a < in.length; a++) {
			x=(x+1) & 0xFF;
			byte b = state[x];
			y=(y+(b & 0xFF)) & 0xFF;
			state[x] = state[y];
			state[y] = b;
			result[a] =(byte)(in[a]^state[((state[x] & 0xFF) + (state[y] & 0xFF)) & 0xFF]);
		}
		return result;
	}

	public byte[] encrypt(byte[] b) throws IllegalBlockSizeException, BadPaddingException
	{
		if (!forceRC4local)
			return cipherE.doFinal(b);
		return rc4(b);
	}

	public byte[] decrypt(byte[] b1) throws IllegalBlockSizeException, BadPaddingException
	{
		if (!forceRC4local)
			return cipherD.doFinal(b1);
		return rc4(b1);
	}
}
