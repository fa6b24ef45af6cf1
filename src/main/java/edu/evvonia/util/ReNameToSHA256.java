/*
 * Reads a whole file into memory, hashes its bytes with SHA-256 and renders the 32-byte digest as
 * 64 hex characters.
 */
package edu.evvonia.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class ReNameToSHA256 {
	/**
	 * Returns the SHA-256 of the file's content as lower-case hex.
	 */
	public String getSHA256ByFile(File file) throws IOException {
		try {
			byte[] hash = MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(file.toPath()));
			StringBuilder hex = new StringBuilder();
			for (byte b : hash) {
				// %02x pads each byte to two digits and prints negative bytes unsigned, so 0x0a
				// gives "0a" and -1 gives "ff".
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
