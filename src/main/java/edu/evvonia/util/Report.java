package edu.evvonia.util;

import edu.evvonia.url.StaticData;

import java.io.IOException;
import java.io.RandomAccessFile;

public class Report {
	/**
	 * Appends the text and a line break to the per-app report in the result folder; "rw" mode
	 * creates the file if it is absent.
	 */
	public void writeToReport(String report) throws IOException{
		RandomAccessFile rf = new RandomAccessFile(StaticData.result_folder+"/"+StaticData.apk_name.split("\\.apk")[0]+"_report.txt","rw");
		rf.seek(rf.length());
		rf.writeBytes(report + "\n");
		rf.close();
	}
}
