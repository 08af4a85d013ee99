/*
 * Encrypts and decrypts byte streams with DES under a fixed eight-byte key held in the class. The
 * constructor derives one secret key and sets up separate encrypt and decrypt ciphers from it.
 * encrypt and decrypt then pump whole streams through a cipher stream, while
 * getDecryptedInputStream returns a wrapper that decrypts as it is read, which the config loader
 * uses.
 */
package com.ralvovex.android.common.codec.cipher;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

public class FileEncoder {

	/**
	 * DESKeySpec takes the first eight bytes of this array as the key, so the array must hold at
	 * least eight.
	 */
	private static final byte[] key = {(byte)'C', (byte)'H', (byte)'A', 
		(byte)'N', (byte)'G', (byte)'E', (byte)'M', (byte)'E'};
	
	/**
	 * Copy buffer shared by encrypt and decrypt on this instance, so one instance should run one
	 * copy at a time.
	 */
	private byte[] buf = new byte[1024];
	
	private Cipher ecipher;
	private Cipher dcipher;

	
	public FileEncoder() {
	    try {
	    	DESKeySpec desKeySpec = new DESKeySpec(key);
	    	SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
	    	SecretKey secretKey = keyFactory.generateSecret(desKeySpec);
	    	
	        ecipher = Cipher.getInstance("DES");
	        dcipher = Cipher.getInstance("DES");
	        
	        ecipher.init(Cipher.ENCRYPT_MODE, secretKey);
	        dcipher.init(Cipher.DECRYPT_MODE, secretKey);
	    } catch (Exception e) {
	            // If key or cipher setup fails, the error is only printed and both ciphers stay
	            // null.
	            System.err.println("Exception caught" + e);
	    }
	}
	
	public void encrypt(InputStream in, OutputStream out) {
	    try {
	       
	        // Reassigning out means every write below goes through ecipher before it reaches the
	        // caller's stream.
	        out = new CipherOutputStream(out, ecipher);
	       	       
	        int numRead = 0;
	        while ((numRead = in.read(buf)) >= 0) out.write(buf, 0, numRead);
	        out.flush();
	        // Closing the CipherOutputStream runs the cipher's final step, which writes the last
	        // padded block, and also closes the caller's stream; without it the tail of the data
	        // is lost.
	        out.close();
	    } catch (IOException e) {
	           throw new RuntimeException("Encryption failed", e);
	    }
	}

	public void decrypt(InputStream in, OutputStream out) {
	    try {
	        
	        in = new CipherInputStream(in, dcipher);
	       
	        int numRead = 0;
	        while ((numRead = in.read(buf)) >= 0) out.write(buf, 0, numRead);
	        out.flush();
	        // Closes the caller's output stream but leaves the input stream passed in open.
	        out.close();
	    } catch (IOException e) {
	        throw new RuntimeException("Decryption failed", e);
	    }
	}

	/**
	 * Decryption happens as the caller reads; the caller must close the returned stream, which
	 * also closes the wrapped one.
	 */
	public InputStream getDecryptedInputStream(InputStream inputStream) {
		return new CipherInputStream(inputStream, dcipher);
	}
	

}
