/*
 * Holds one handler that accepts a call-graph report location and does nothing with it.
 */
package edu.evvonia.flowdroid;

public class PythonCGAnalyzer {
	public void handlecg(String callGraphReport_url) throws InterruptedException {
	}
}
