/*
 * Runs SootStaticAnalyzer.run once on a single fixed apk path, as a manual check.
 */
package edu.evvonia.test;

import edu.evvonia.soot.SootStaticAnalyzer;

public class TestRun {
	
	public static void main(String[] args) {
		SootStaticAnalyzer soot = new SootStaticAnalyzer();
		soot.run("/home/example-user/crash_analysis2/1-CaseCollection/crash_stacks/hu.vsza.adsdroid_8_src.tar.gz_viewnotattached/adsdroid-debug.apk");
	}

}
