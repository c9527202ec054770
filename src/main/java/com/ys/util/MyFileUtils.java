/*
 * Streams a file named by a path string and returns its MD5 digest as hex text.
 */
package com.ys.util;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.apache.commons.codec.digest.DigestUtils;

public class MyFileUtils {
	
	public static String md5File(String file) throws IOException {
        // try-with-resources closes the stream even when reading or hashing throws.
        try (InputStream in = Files.newInputStream(Paths.get(file))) {
            return DigestUtils.md5Hex(in);
        }
    }

}
