/*
 * Reads a decoded manifest text file and stores the app's package name in shared static state,
 * which the stack-trace and Soot steps later filter on.
 */
package edu.evvonia.parse;

import edu.evvonia.url.StaticData;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

public class GetPackageName {
	public void getPackageName(String xml_url) throws IOException {
		File file = new File(xml_url);
		new BufferedReader(new FileReader(file));
		String temp = "";
		BufferedReader brr = new BufferedReader(new FileReader(file));
		while ((temp = brr.readLine()) != null) {
			if (temp.contains("package=\"")) {
				// Takes the text between the line's first two double quotes, so
				// package="com.ex.app" yields com.ex.app.
				StaticData.package_name = temp.split("\"")[1];
				System.out.println("App packageName: " + StaticData.package_name);
				break;
			}
		}
		brr.close();
	}
}
