/*
 * Runs CrashTester's crash-trace job end to end: a fixture apk named crash plus a trace file, with
 * the report read from target/results/crash_report.txt. The cases are the Looper and cursor
 * crashes that the exception list explains, an exception that the list lacks, and a list entry
 * whose identifier no handler takes.
 */
package edu.evvonia.parse;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import edu.evvonia.TestApk;
import edu.evvonia.start.CrashTester;
import edu.evvonia.url.StaticData;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

import soot.G;
import soot.Scene;

/**
 * The crash-trace job as a user runs it: crashes the exception list explains, one it has no entry
 * for, and one whose entry names no handler.
 */
public class CrashTraceTest {

	static String run(String apk, String trace) throws Exception {
		// Passing the trace file as a third argument selects the crash-trace job, and every case
		// writes it to the same trace.txt.
		CrashTester.main(new String[] { apk, "target/results", TestApk.file("trace", trace) });
		return TestApk.report("target/results", "crash");
	}

	@Test
	public void looperCrashIsExplained() throws Exception {
		String report = run(TestApk.apk("crash", "edu.evvonia.fixture"),
				"java.lang.RuntimeException: Can't create handler inside thread that has not called Looper.prepare()\n"
				+ "\tat android.os.Handler.<init>(Handler.java:121)\n"
				+ "\tat android.widget.Toast$TN.<init>(Toast.java:361)\n"
				+ "\tat android.widget.Toast.<init>(Toast.java:97)\n"
				+ "\tat android.widget.Toast.makeText(Toast.java:254)\n"
				+ "\tat edu.evvonia.fixture.ToastRunnable.run(ToastRunnable.java:15)\n"
				+ "\tat java.lang.Thread.run(Thread.java:856)\n");
		assertTrue(report, report.contains("\nApk: crash.apk\n"));
		assertTrue(report, report.contains("\nException: Can't create handler inside thread that has not called Looper.prepare()\n"));
		assertTrue(report, report.contains("\nCategory: Threading\n"));
		// (?s) lets .* cross lines, while [^\n]* keeps "java.lang.Runnable" on the same root-cause
		// line as the method taken from the app frame.
		assertTrue(report, report.matches("(?s).*\nRoot cause: In method \"edu.evvonia.fixture.ToastRunnable.run\"[^\n]*\"java.lang.Runnable\".*"));
		assertTrue(report, report.contains("\nDescription: A Handler, Toast or dialog is created on a background thread that has no Looper.\n"));
		// Fix solutions follow a blank line, each indented four spaces and numbered, and a later
		// item must call Looper.prepare().
		assertTrue(report, report.matches("(?s).*\nFix solution: \n\n    1: .*\n    \\d: Call Looper.prepare\\(\\) .*"));
	}

	@Test
	public void cursorReadBehindANullCheckLacksOnlyTheEmptyCheck() throws Exception {
		String report = run(TestApk.apk("crash", "edu.evvonia.fixture"),
				"android.database.CursorIndexOutOfBoundsException: Index 0 requested, with a size of 0\n"
				+ "\tat android.database.AbstractCursor.checkPosition(AbstractCursor.java:426)\n"
				+ "\tat edu.evvonia.fixture.NoteStore.firstTitle(NoteStore.java:12)\n");
		assertTrue(report, report.contains("\nRoot cause: The cursor in Method \"edu.evvonia.fixture.NoteStore.firstTitle(at line 12)\" has not check whether the query result is empty or not(i.e.,if (cursor.moveToFirst()))\n"));
	}

	@Test
	public void exceptionInNoEntryIsNotImplementedAndLeavesSootUnstarted() throws Exception {
		// Clearing Soot first means the empty application-class set at the end can only show that
		// this run never loaded the apk.
		G.reset();
		String report = run(TestApk.apk("crash", "edu.evvonia.fixture"),
				"java.lang.IllegalArgumentException: Unknown URL content://notes\n"
				+ "\tat android.content.ContentResolver.insert(ContentResolver.java:862)\n"
				+ "\tat edu.evvonia.fixture.MainActivity.onCreate(MainActivity.java:11)\n");
		// The not-implemented line must be followed directly by the execution time, with nothing
		// written between them.
		assertTrue(report, report.startsWith("We currently do not implement such exception in our tool, will implement it later.\nApk execution time: "));
		assertTrue(Scene.v().getApplicationClasses().isEmpty());
	}

	@Test
	public void identifierWithoutHandlerWritesTheFailedReport() throws Exception {
		String apk = TestApk.apk("crash", "edu.evvonia.fixture");
		// This write comes after TestApk.apk, which copies the repository list over this path, and
		// it leaves a single entry whose identifier matches no case of the analyzer's switch.
		Files.writeString(Paths.get(StaticData.exceptionList_url), "<list><Exception id=\"java.lang.OutOfMemoryError\">"
				+ "<message>Failed to allocate</message><identifier>outOfMemory</identifier><category>Memory</category>"
				+ "<description>Out of memory.</description><solution>Load smaller bitmaps.</solution></Exception></list>");
		String report = run(apk, "java.lang.OutOfMemoryError: Failed to allocate a 4096 byte allocation\n"
				+ "\tat android.graphics.BitmapFactory.decodeStream(BitmapFactory.java:1)\n"
				+ "\tat edu.evvonia.fixture.ToastRunnable.run(ToastRunnable.java:15)\n");
		assertTrue(report, report.contains("\nCategory: Memory\n\nDescription: Out of memory.\n"));
		// The entry's category and description still reach the report, but no handler adds a root
		// cause.
		assertFalse(report, report.contains("Root cause"));
	}
}
