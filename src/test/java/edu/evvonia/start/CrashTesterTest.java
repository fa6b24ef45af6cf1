package edu.evvonia.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import edu.evvonia.TestApk;
import edu.evvonia.soot.CFGAnalysis;
import edu.evvonia.url.StaticData;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.BeforeClass;
import org.junit.Test;

import soot.Scene;

/**
 * The apk job as a user runs it: an AsyncTask that dismisses a dialog in onPostExecute, a thread
 * whose Runnable shows a Toast, and a Runnable run by AsyncTask.execute that prepares a Looper.
 */
public class CrashTesterTest {
	static final String fixture = "edu.evvonia.fixture.";
	static String report;

	@BeforeClass
	public static void analyse() throws Exception {
		String apk = TestApk.apk("demo", "edu.evvonia.fixture");
		TestApk.cg("demo",
				"ASYNCTASK edge: virtualinvoke $r2.<" + fixture + "LoadTask: android.os.AsyncTask execute(java.lang.Object[])>($r3) in <" + fixture + "MainActivity: void onCreate(android.os.Bundle)> ==> <" + fixture + "LoadTask: java.lang.String doInBackground(java.lang.Void[])>",
				"THREAD edge: virtualinvoke $r4.<java.lang.Thread: void start()>() in <" + fixture + "MainActivity: void onCreate(android.os.Bundle)> ==> <" + fixture + "ToastRunnable: void run()>",
				"STATIC edge: staticinvoke <android.os.AsyncTask: void execute(java.lang.Runnable)>($r1) in <" + fixture + "MainActivity: void onResume()> ==> <android.os.AsyncTask: void execute(java.lang.Runnable)>");
		CrashTester.main(new String[] { apk, "target/results" });
		report = TestApk.report("target/results", "demo");
	}

	@Test
	public void reportsBackgroundDialogAndToastCalls() throws Exception {
		assertTrue(report, report.matches("(?s).*Key = " + fixture + "LoadTask ==> Values = \\[[^\\]]*android.app.ProgressDialog: void dismiss\\(\\).*"));
		assertTrue(report, report.matches("(?s).*Key = " + fixture + "ToastRunnable ==> Values = \\[[^\\]]*android.widget.Toast: void show\\(\\).*"));
		assertTrue(report, report.contains("Apk load time: "));
		assertTrue(report, report.contains("Apk execution time: "));
		assertTrue(CrashTester.xml_url.startsWith(StaticData.xml_dir + "demo.apk" + StaticData.apk_name_sha + "/"));
		assertTrue(Files.readString(Paths.get(CrashTester.xml_url)).contains("package=\"edu.evvonia.fixture\""));
	}

	@Test
	public void looperApiAfterLooperPrepareIsNotReported() {
		assertTrue(StaticData.source_target.containsValue(fixture + "LooperRunnable: void run()"));
		assertFalse(report, report.contains("LooperRunnable"));
	}

	@Test
	public void getCalleeFindsTheAppsStaticCallee() throws Exception {
		CFGAnalysis cfg = new CFGAnalysis();
		assertEquals("<" + fixture + "MainActivity: java.lang.String tag()>", String.valueOf(cfg.getCallee(Scene.v().getMethod("<" + fixture + "MainActivity: void onCreate(android.os.Bundle)>"))));
		assertNull(cfg.getCallee(Scene.v().getMethod("<" + fixture + "MainActivity: void onResume()>")));
	}
}
