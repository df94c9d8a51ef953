/*
 * Computes an MD5 digest of a string's ISO-8859-1 bytes in the constructor and renders it on
 * demand as a 32-character lowercase hex string.
 */
package com.obdaria.common;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class String2MD5hash {
    /**
     * The constructor replaces this with the 16-byte digest, so getHash yields 32 hex characters.
     */
    byte[] md5hash = new byte[32];


    public String2MD5hash(String source)
            throws NoSuchAlgorithmException, UnsupportedEncodingException
    {

        MessageDigest md = MessageDigest.getInstance ("MD5");
        // ISO-8859-1 maps every char to exactly one byte
        md.update (source.getBytes(StandardCharsets.ISO_8859_1), 0, source.length());
        this.md5hash = md.digest();
    }

    public String getHash()
    {
        StringBuilder hexString = new StringBuilder();
        for (byte b : this.md5hash)
        {
            // two lowercase hex digits per byte, high nibble first
            for (int i = (b>>>4) & 0x0F, j=0; j < 2;  i = (b & 0x0F), j++)
            {
                if (i <= 9)
                {
                    i += '0';
                    hexString.append((char)i);
                }
                else
                {
                    i += 'a' - 10;
                    hexString.append((char)i);
                }
            }
        }

        return hexString.toString();
    }


}
