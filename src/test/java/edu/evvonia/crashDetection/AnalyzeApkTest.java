/*
 * Builds fixture apks through TestApk, pairs each with a call-graph file of the same name, runs
 * CrashTester's apk job with target/results as the result folder and reads back the per-apk
 * report. The report's lines show whether a run went as far as loading the apk in Soot, and
 * CrashTester.xml_url shows where the decoded manifest was written.
 */
package edu.evvonia.crashDetection;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import edu.evvonia.TestApk;
import edu.evvonia.start.CrashTester;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

/**
 * Which call-graph edges start the Soot run, and where the decoded manifest goes.
 */
public class AnalyzeApkTest {
	static final String activity = "<edu.evvonia.fixture.MainActivity: void onCreate(android.os.Bundle)>";

	/**
	 * The call graph is written before CrashTester.main runs, so the job finds ~/CGs/<name>_cg.txt
	 * for the apk of the same name.
	 */
	static String run(String name, String pkg, String... edges) throws Exception {
		String apk = TestApk.apk(name, pkg);
		TestApk.cg(name, edges);
		CrashTester.main(new String[] { apk, "target/results" });
		return TestApk.report("target/results", name);
	}

	@Test
	public void callGraphWithoutBackgroundEdgeLeavesSootUnstarted() throws Exception {
		String[] edges = {
				"VIRTUAL edge: virtualinvoke $r0.<android.app.Activity: void onCreate(android.os.Bundle)>($r1) in " + activity + " ==> <android.app.Activity: void onCreate(android.os.Bundle)>",
				"STATIC edge: staticinvoke <android.util.Log: int d(java.lang.String,java.lang.String)>($r1, $r2) in " + activity + " ==> <android.util.Log: int d(java.lang.String,java.lang.String)>",
				"THREAD edge: virtualinvoke $r0.<java.lang.Runnable: void run()>() in <java.lang.Thread: void start()> ==> <edu.evvonia.fixture.ToastRunnable: void run()>" };
		// Each edge gets a run of its own, so one edge that starts Soot can't be hidden by the
		// others.
		for (String edge : edges) {
			String report = run("quiet", "edu.evvonia.fixture", edge);
			// matches needs the whole report to be this single line, so any extra "Apk load time"
			// line fails the case named by the edge.
			assertTrue(edge, report.matches("Apk execution time: \\d+ Seconds.\n"));
		}
	}

	@Test
	public void staticEdgeToAsyncTaskExecuteRunnableStartsSoot() throws Exception {
		String report = run("static", "edu.evvonia.fixture",
				"STATIC edge: staticinvoke <android.os.AsyncTask: void execute(java.lang.Runnable)>($r1) in <edu.evvonia.fixture.MainActivity: void onResume()> ==> <android.os.AsyncTask: void execute(java.lang.Runnable)>");
		// A static call to AsyncTask.execute(Runnable) is enough to start the Soot run, whose
		// load-time line opens the report.
		assertTrue(report, report.startsWith("Apk load time: "));
	}

	@Test
	public void apkWithSameNameButOtherContentGetsItsOwnManifestFolder() throws Exception {
		// Both runs share the apk name "twin" but differ in manifest package, so only the file
		// content, and so its SHA-256, differs.
		run("twin", "edu.evvonia.fixture");
		// xml_url is kept before the second run replaces it.
		String first = CrashTester.xml_url;
		run("twin", "edu.evvonia.fixture.other");
		assertNotEquals(new File(first).getParent(), new File(CrashTester.xml_url).getParent());
		assertTrue(Files.readString(Paths.get(first)).contains("package=\"edu.evvonia.fixture\""));
		// The first manifest must keep its own package, so the second run did not overwrite it.
		assertFalse(Files.readString(Paths.get(first)).contains("other"));
		assertTrue(Files.readString(Paths.get(CrashTester.xml_url)).contains("package=\"edu.evvonia.fixture.other\""));
	}
}
