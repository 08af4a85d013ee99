package com.ralvovex.android.common.codec;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class DigestUtils {
    
    
    /** Returns the SHA-1 hash of the given byte array
     *  @param source A byte array to compute the hash from
     *  @return a byte array of the computed hash. Returns null if SHA-1 is unavailable
     * */
    public static byte[] Sha(byte[] source)
    {
            byte [] toReturn = null;
           
            try
            {
	            MessageDigest mdSha1 = MessageDigest.getInstance("SHA-1");
                mdSha1.update(source,0,source.length);
                toReturn = mdSha1.digest();
            }
            catch(NoSuchAlgorithmException e)
            {
            }

            return toReturn;
    }
}
