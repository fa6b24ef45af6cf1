/*
 * Reads a crash trace file into one string and keeps the innermost cause, meaning the text after
 * the last "Caused by:" or the whole trace if there is none. From that text, getMetadata fills
 * StaticData with details of the first app frame: its full method, short method name, line number
 * and the method on the line before it. It also collects every line that mentions the package and
 * stores the class path of the last one. StaticData.package_name must be set beforehand.
 */
package edu.evvonia.parse;

import edu.evvonia.url.StaticData;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.regex.Pattern;

public class ParseStackTrace {

	public String parseStackTrace(String stackTrace_url) {
		String temp = "";
		String exceptionBody = "";
		String causedByBody = "";
		File f = new File(stackTrace_url);
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new FileReader(f));

			while ((temp = reader.readLine()) != null) {
				exceptionBody += temp + "\n";
			}

			if (exceptionBody.contains("Caused by:")) {
				// Splitting on the marker and taking the last piece selects the deepest cause. "A
				// Caused by: B Caused by: C" gives "C".
				causedByBody = exceptionBody
						.split("Caused by:")[exceptionBody.split("Caused by:").length - 1].trim();
				getMetadata(causedByBody);
			} else {
				System.out.println("ELSE");
				causedByBody = exceptionBody;
				getMetadata(causedByBody);
			}

			reader.close();

		} catch (IOException e) {

			e.printStackTrace();
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e1) {
				}
			}
		}
		return causedByBody;
	}

	private void getMetadata(String causedByBody) {
		System.out.println("PackageName: " + StaticData.package_name);
		int index = 0;
		System.out.println("Caused by body:\n" + causedByBody);
		String[] lines = causedByBody.split("\n");
		for (String line : lines) {
			index++;
			int flag = 0;
			// Selects the first stack frame line of the app's package, which is the innermost app
			// frame.
			if (line.contains(StaticData.package_name) && line.trim().startsWith("at ")) {
				// index is already incremented, so lines[index - 1] is the current line and
				// lines[index - 2] the one before. Only frame lines match, and the first line
				// holds the exception, so that is never -1.
				String s = lines[index - 1];
				System.out.println( "------------------------------------" + s);
				String s1 = lines[index - 2];
				String s2 = s1.split("\\(")[0];
				// Takes the method path of the preceding line; "at com.ex.A.b(A.java:10)" gives
				// com.ex.A.b.
				StaticData.causedByLine_front=s2.split("at ")[1].trim();
				
				StaticData.causedByLine = line.trim();
				System.out.println("Caused by line: " + StaticData.causedByLine);
				
				
				String mtd = StaticData.causedByLine.split("\\(")[0];
				String fullMethod = mtd.split("at ")[1].trim();
				StaticData.fullMethod = fullMethod;
				System.out.println("Caused by fullmethod: " + StaticData.fullMethod);
				
				
				String[] list = mtd.split("\\.");
				// The last dot-separated segment is the method name; "com.ex.ui.Main.onClick"
				// gives onClick.
				String method = list[list.length - 1];
				StaticData.causedMethod = method;
				System.out.println("Caused by method: " + StaticData.causedMethod);
				
				// "at com.ex.A.b(A.java:42)" splits on ':' into "42)", and the ')' split leaves
				// 42.
				StaticData.causedByNum = StaticData.causedByLine.split(":")[1].split("\\)")[0];
				System.out.println("Caused by number: " + StaticData.causedByNum);
				
				System.out.println("Caused by front line: " + StaticData.causedByLine_front);
				
				break;
			}
		}
		
		// Collects every line containing the package, not just frames, into a static list that is
		// not cleared here.
		for (String line : lines) {
			if (line.contains(StaticData.package_name)) {
				StaticData.casuedByLines_packageName.add(line.trim());
			}
		}
		index = 0;
		for (String line : StaticData.casuedByLines_packageName) {
			System.out.println(line);
			index++;
			System.out.println("index: "+index);
			System.out.println("casuedByLines_packageName size: "+StaticData.casuedByLines_packageName.size());
			// Only the last collected line is processed.
			if (StaticData.casuedByLines_packageName.size() == index) {
				String[] segments = line.split("at ")[1].split("\\(")[0].split("\\.");
				
				// Strips the trailing method name, anchored with $, and then the next line drops
				// the dot. "com.ex.ui.Main.onClick" becomes "com.ex.ui.Main." and then
				// "com.ex.ui.Main".
				line = line.split("at ")[1].split("\\(")[0].replaceAll(Pattern.quote(segments[segments.length-1]) + "$","");
				line = line.substring(0, line.length()-1);
				StaticData.causedByLine_last=line;
				System.out.println("Caused by last line: " + StaticData.causedByLine_last);
			}
		}

	}
}
