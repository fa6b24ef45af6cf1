/*
 * Opens the apk as a zip and streams its binary AndroidManifest.xml entry into a file of the same
 * name in the given folder, replacing any earlier copy there.
 */
package edu.evvonia.parse;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipFile;

public class CopyManifest {
	/**
	 * Extracts the binary AndroidManifest.xml entry of the apk into apk_xml_dir.
	 */
	public void copyManifest(String apk_url, String apk_xml_dir) throws IOException {
		try (ZipFile apk = new ZipFile(apk_url); InputStream in = apk.getInputStream(apk.getEntry("AndroidManifest.xml"))) {
			Files.copy(in, Paths.get(apk_xml_dir, "AndroidManifest.xml"), StandardCopyOption.REPLACE_EXISTING);
		}
	}
}
