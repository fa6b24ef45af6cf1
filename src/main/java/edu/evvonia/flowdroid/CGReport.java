/*
 * Appends the given text to the end of a fixed text file, creating the file if it is absent. Both
 * branches seek to the current length, so earlier content is always kept.
 */
package edu.evvonia.flowdroid;

import java.io.IOException;
import java.io.RandomAccessFile;

public class CGReport {
	public void writeToReport(String report) throws IOException{
		RandomAccessFile rf = new RandomAccessFile("/home/analyst/cg.txt","rw");
		long fl = rf.length();
		if(fl==0){
			rf.seek(fl);
			rf.writeBytes(report);
		}else{
			rf.seek(fl);
			rf.writeBytes(report);
		}
		rf.close();
		
	}
}
