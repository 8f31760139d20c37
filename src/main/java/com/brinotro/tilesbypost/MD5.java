package com.brinotro.tilesbypost;

import java.security.MessageDigest;

/**
 * Hashes passwords before they are stored or sent to the server.
 */
public class MD5
{
    //returns the lower-case hex text of the MD5 of the text's UTF-8 bytes
    public static String hash(String text)
    {
        try
        {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for ( byte b : digest )
                sb.append(String.format("%02x", b));
            return sb.toString();
        }
        catch (Exception e)
        {
            throw new RuntimeException(e);
        }
    }
}
