/*
 * Runs CrashTester's apk job once, before every test, on a demo apk and a four-edge call graph,
 * and keeps the report text in a static field. The tests then read that report and
 * StaticData.source_target, and call PDGAnalysis and CFGAnalysis directly on the Soot scene that
 * the run left loaded. They therefore depend on no Soot reset happening between analyse() and each
 * test.
 */
package edu.evvonia.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import edu.evvonia.TestApk;
import edu.evvonia.soot.CFGAnalysis;
import edu.evvonia.soot.PDGAnalysis;
import edu.evvonia.url.StaticData;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import soot.Scene;
import soot.toolkits.graph.pdg.EnhancedUnitGraph;
import soot.toolkits.graph.pdg.HashMutablePDG;
import soot.toolkits.graph.pdg.PDGNode;

/**
 * The apk job as a user runs it: an AsyncTask that shows and dismisses a dialog in
 * onProgressUpdate and onPostExecute, a thread whose Runnable shows a Toast, a Runnable run by
 * AsyncTask.execute that prepares a Looper, and a thread that shows a dialog only while its
 * activity is not finishing.
 */
public class CrashTesterTest {
	static final String fixture = "edu.evvonia.fixture.";
	static String report;

	@BeforeClass
	public static void analyse() throws Exception {
		String apk = TestApk.apk("demo", "edu.evvonia.fixture");
		// The edges are an AsyncTask from onCreate to LoadTask.doInBackground, a thread from
		// onCreate to ToastRunnable.run, and static AsyncTask.execute(Runnable) calls in onResume
		// and onStart.
		TestApk.cg("demo",
				"ASYNCTASK edge: virtualinvoke $r2.<" + fixture + "LoadTask: android.os.AsyncTask execute(java.lang.Object[])>($r3) in <" + fixture + "MainActivity: void onCreate(android.os.Bundle)> ==> <" + fixture + "LoadTask: java.lang.String doInBackground(java.lang.Void[])>",
				"THREAD edge: virtualinvoke $r4.<java.lang.Thread: void start()>() in <" + fixture + "MainActivity: void onCreate(android.os.Bundle)> ==> <" + fixture + "ToastRunnable: void run()>",
				"STATIC edge: staticinvoke <android.os.AsyncTask: void execute(java.lang.Runnable)>($r1) in <" + fixture + "MainActivity: void onResume()> ==> <android.os.AsyncTask: void execute(java.lang.Runnable)>",
				"STATIC edge: staticinvoke <android.os.AsyncTask: void execute(java.lang.Runnable)>($r1) in <" + fixture + "MainActivity: void onStart()> ==> <android.os.AsyncTask: void execute(java.lang.Runnable)>");
		CrashTester.main(new String[] { apk, "target/results" });
		report = TestApk.report("target/results", "demo");
	}

	@Test
	public void reportsBackgroundDialogAndToastCalls() throws Exception {
		// [^\]]* keeps each match inside the single Values list of the key being checked.
		assertTrue(report, report.matches("(?s).*Key = " + fixture + "LoadTask ==> Values = \\[[^\\]]*android.app.ProgressDialog: void dismiss\\(\\).*"));
		// A call reached through onProgressUpdate is reported as that callback's signature, "_",
		// then the dialog call.
		assertTrue(report, report.matches("(?s).*Key = " + fixture + "LoadTask ==> Values = \\[[^\\]]*LoadTask: void onProgressUpdate\\(java.lang.Void\\[\\]\\)_android.app.ProgressDialog: void show\\(\\).*"));
		assertTrue(report, report.matches("(?s).*Key = " + fixture + "ToastRunnable ==> Values = \\[[^\\]]*android.widget.Toast: void show\\(\\).*"));
		assertTrue(report, report.contains("Apk load time: "));
		assertTrue(report, report.contains("Apk execution time: "));
		// The manifest folder is xml_dir, then the apk name, then the apk's SHA-256, so apks with
		// the same name but different content get separate folders.
		assertTrue(CrashTester.xml_url.startsWith(StaticData.xml_dir + "demo.apk" + StaticData.apk_name_sha + "/"));
		assertTrue(Files.readString(Paths.get(CrashTester.xml_url)).contains("package=\"edu.evvonia.fixture\""));
	}

	@Test
	public void looperApiAfterLooperPrepareIsNotReported() {
		// The execute edge did resolve to LooperRunnable, so its absence from the report comes
		// from the Looper.prepare() check and not from a missing link.
		assertTrue(StaticData.source_target.containsValue(fixture + "LooperRunnable: void run()"));
		assertFalse(report, report.contains("LooperRunnable"));
	}

	@Test
	public void threadAndAsyncTaskRunnablesOfOneMethodKeepTheirOwnLinks() {
		String onStart = "__" + fixture + "MainActivity: void onStart()";
		// The key is the calling statement, "__" and the caller's signature, so two runnables
		// started in onStart differ only by their statement.
		assertEquals(fixture + "DialogRunnable: void run()", StaticData.source_target.get("virtualinvoke $r2.<java.lang.Thread: void start()>()" + onStart));
		assertEquals(fixture + "ToastRunnable: void run()", StaticData.source_target.get("staticinvoke <android.os.AsyncTask: void execute(java.lang.Runnable)>($r1)" + onStart));
	}

	@Test
	public void dialogGuardedByIsFinishingIsNotReported() {
		assertTrue(StaticData.source_target.containsValue(fixture + "DialogRunnable: void run()"));
		assertFalse(report, report.contains("DialogRunnable"));
	}

	/** The activity check is walked first, so later blocks without one come after it. */
	@Test
	public void pdgCheckKeepsTheActivityCheckOfEveryBlockAndOnlyThisGraphsDialogs() {
		PDGAnalysis analysis = new PDGAnalysis();
		// The LoadTask dismiss that the report lists reads false here.
		assertFalse(analysis.traversePDG(new HashMutablePDG(new EnhancedUnitGraph(Scene.v().getMethod("<" + fixture + "LoadTask: void onPostExecute(java.lang.String)>").retrieveActiveBody())), "android.app.ProgressDialog: void dismiss()"));
		HashMutablePDG guarded = new HashMutablePDG(new EnhancedUnitGraph(Scene.v().getMethod("<" + fixture + "DialogRunnable: void run()>").retrieveActiveBody())) {
			@Override
			public Iterator<PDGNode> iterator() {
				List<PDGNode> nodes = new ArrayList<>();
				super.iterator().forEachRemaining(nodes::add);
				// false sorts before true, so nodes containing isFinishing() come first, and the
				// stable sort keeps the order of the rest.
				nodes.sort(Comparator.comparing(node -> !node.toString().contains("isFinishing()")));
				return nodes.iterator();
			}
		};
		assertTrue(analysis.traversePDG(guarded, "android.app.ProgressDialog: void show()"));
	}

	@Test
	public void getCalleeFindsTheAppsStaticCallee() throws Exception {
		CFGAnalysis cfg = new CFGAnalysis();
		// String.valueOf turns a null result into "null", so a missing callee fails as a message
		// instead of a NullPointerException.
		assertEquals("<" + fixture + "MainActivity: java.lang.String tag()>", String.valueOf(cfg.getCallee(Scene.v().getMethod("<" + fixture + "MainActivity: void onCreate(android.os.Bundle)>"))));
		// onResume gets null; its static call in the call graph goes to AsyncTask.execute, which
		// is outside the app.
		assertNull(cfg.getCallee(Scene.v().getMethod("<" + fixture + "MainActivity: void onResume()>")));
	}
}
