package edu.evvonia.parse;

import edu.evvonia.url.StaticData;

import java.io.IOException;

public class AXMLPrinter2 {
	public void decompile(String apk_xml_dir, String xml_url) throws InterruptedException, IOException {
		// The >> redirect appends, so each run adds another decoded manifest to xml_url instead of
		// replacing it.
		String Linux_cmd = "java -jar ./libs/AXMLPrinter2.jar " + shellQuote(apk_xml_dir + "/AndroidManifest.xml")
				+ " >> " + shellQuote(xml_url);
		String[] cmd = new String[] { "sh", "-c", Linux_cmd };
		try {
			Process pr = Runtime.getRuntime().exec(cmd, StaticData.environment);
			// Waiting lets callers read xml_url only after the decoder has exited.
			pr.waitFor();
		} catch (IOException e) {
			System.err.println(e);
		}
	}

	// Wraps a value in single quotes so the shell treats it as one literal argument
	private static String shellQuote(String value) {
		return "'" + String.valueOf(value).replace("'", "'\\''") + "'";
	}
}
