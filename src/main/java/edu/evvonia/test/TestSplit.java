/*
 * Tries two string steps by hand: testing a crash message for ")", and taking the method name from
 * a stack frame.
 */
package edu.evvonia.test;

public class TestSplit {
	public static void main(String[] args) {
		String s = " android.view.WindowManager$BadTokenException: Unable to add window -- token android.os.BinderProxy@ae0dac08 is not valid; is your activity running? (SO: Question: 52, Answer: 149)";
		if(s.contains(")")) {
			System.out.println("?");
		}
		
		String s2 = "at android.app.AlertDialog$Builder.show(AlertDialog.java:951)";
		String s3 = s2.split("\\(")[0];
		
		// "at android.app.AlertDialog$Builder.show" splits on dots into four parts, so index 3
		// prints "show".
		int length = s3.split("\\.").length-1;
		System.out.println(s3.split("\\.")[length]);
	}
}
