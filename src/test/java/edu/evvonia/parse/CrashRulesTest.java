/*
 * Exercises ParseStackTrace, ParseExceptionList and ExceptionAnalyzer.CursorIndex on their own,
 * without a full run. These classes pass results to each other through static StaticData fields,
 * which the tests set and read directly. setUp points the report at
 * target/results/rules_report.txt and deletes it, so each test reads only what it wrote itself.
 */
package edu.evvonia.parse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import edu.evvonia.TestApk;
import edu.evvonia.soot.ExceptionAnalyzer;
import edu.evvonia.soot.SootStaticAnalyzer;
import edu.evvonia.url.StaticData;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Before;
import org.junit.Test;

/**
 * The rules the crash-trace job rests on: reading the trace, matching the exception list and
 * telling the cursor crashes apart.
 */
public class CrashRulesTest {

	@Before
	public void setUp() throws Exception {
		StaticData.result_folder = "target/results";
		StaticData.apk_name = "rules.apk";
		StaticData.package_name = "edu.evvonia.fixture";
		Files.createDirectories(Paths.get(StaticData.result_folder));
		// Reports are appended to, so without this delete the count of root causes checked at the
		// end of the cursor test would include lines from earlier runs.
		Files.deleteIfExists(Paths.get(StaticData.result_folder, "rules_report.txt"));
	}

	@Test
	public void parseStackTraceKeepsTheLastCauseAndFindsItsFrames() throws Exception {
		// The trace has two "Caused by" sections, and only the second, the cursor crash, is
		// expected back as the body.
		String body = new ParseStackTrace().parseStackTrace(TestApk.file("rules_trace",
				"java.lang.RuntimeException: Unable to start activity\n"
				+ "\tat android.app.ActivityThread.performLaunchActivity(ActivityThread.java:2180)\n"
				+ "Caused by: java.lang.IllegalStateException: first cause\n"
				+ "\tat edu.evvonia.fixture.MainActivity.onCreate(MainActivity.java:11)\n"
				+ "Caused by: android.database.CursorIndexOutOfBoundsException: Index -1 requested, with a size of 0\n"
				+ "\tat android.database.AbstractCursor.checkPosition(AbstractCursor.java:426)\n"
				+ "\tat edu.evvonia.fixture.NoteStore.firstTitle(NoteStore.java:21)\n"
				+ "\tat edu.evvonia.fixture.NoteActivity.onResume(NoteActivity.java:30)\n"
				+ "\tat android.app.Activity.performResume(Activity.java:5082)\n"));
		assertTrue(body, body.startsWith("android.database.CursorIndexOutOfBoundsException: Index -1"));
		assertFalse(body, body.contains("first cause"));
		// The first frame in the app package (set in setUp) is taken, that is,
		// NoteStore.firstTitle and not the later NoteActivity frame.
		assertEquals("at edu.evvonia.fixture.NoteStore.firstTitle(NoteStore.java:21)", StaticData.causedByLine);
		// The frame's "at " prefix and "(file:line)" suffix are removed to give the method's full
		// name, its last segment is the method and the number inside the parentheses is the line.
		assertEquals("edu.evvonia.fixture.NoteStore.firstTitle", StaticData.fullMethod);
		assertEquals("firstTitle", StaticData.causedMethod);
		assertEquals("21", StaticData.causedByNum);
		// The frame just before the app frame is kept as well, here the framework's
		// AbstractCursor.checkPosition.
		assertEquals("android.database.AbstractCursor.checkPosition", StaticData.causedByLine_front);
		assertEquals("edu.evvonia.fixture.NoteActivity", StaticData.causedByLine_last);
		// The second parse overwrites the same trace file and the same StaticData fields, so its
		// results replace those of the first.
		new ParseStackTrace().parseStackTrace(TestApk.file("rules_trace",
				"java.lang.RuntimeException: Can't create handler inside thread that has not called Looper.prepare()\n"
				+ "\tat android.os.Handler.<init>(Handler.java:121)\n"
				+ "\tat edu.evvonia.fixture.reader.NoteReader.read(NoteReader.java:9)\n"));
		// The class is kept whole even when it sits in a subpackage of the app package.
		assertEquals("edu.evvonia.fixture.reader.NoteReader", StaticData.causedByLine_last);
	}

	@Test
	public void everyListEntryMatchesItsAndroidMessage() throws Exception {
		TestApk.config();
		ParseExceptionList list = new ParseExceptionList();
		// A no-op run keeps the exception-list match from going on to load the apk in Soot.
		list.soot = new SootStaticAnalyzer() {
			@Override
			public void run(String apk_url) {
			}
		};
		// Each row pairs a crash line as Android prints it with the identifier its list entry must
		// give. Some carry parts that vary between crashes, such as a token or a fragment id.
		String[][] crashes = {
				{ "android.view.WindowManager$BadTokenException: Unable to add window -- token android.os.BinderProxy@ae0dac08 is not valid; is your activity running?", "badtokenViewnotAttached" },
				{ "android.database.CursorIndexOutOfBoundsException: Index -1 requested, with a size of 0", "CursorIndex" },
				{ "java.lang.RuntimeException: Can't create handler inside thread that has not called Looper.prepare()", "runtimeLooper" },
				{ "java.lang.IllegalStateException: Fragment NoteFragment{41a5c8f0} not attached to Activity", "fragmentnotattached" },
				{ "android.view.ViewRootImpl$CalledFromWrongThreadException: Only the original thread that created a view hierarchy can touch its views.", "calledfromwrongthread" } };
		for (String[] crash : crashes) {
			// identifier is cleared before each row, so a value left by the previous row can't
			// make the assertion pass.
			StaticData.identifier = "";
			StaticData.causedByBody = crash[0] + "\n\tat edu.evvonia.fixture.MainActivity.onCreate(MainActivity.java:11)";
			list.parseExceptionList(StaticData.causedByBody);
			assertEquals(crash[0], crash[1], StaticData.identifier);
			// For example, the cursor crash gives exception_id
			// "android.database.CursorIndexOutOfBoundsException", the text before the first ": ".
			assertEquals(crash[0].split(": ")[0], StaticData.exception_id);
			// Only a suffix of the crash line is required of stackExceptionMsg.
			assertTrue(crash[0].endsWith(StaticData.stackExceptionMsg));
		}
	}

	@Test
	public void cursorIndexTellsTheThreeCursorFaultsApart() throws Exception {
		String query = "$r2 = virtualinvoke $r1.<android.database.sqlite.SQLiteDatabase: android.database.Cursor query(java.lang.String,java.lang.String[],java.lang.String,java.lang.String[],java.lang.String,java.lang.String,java.lang.String)>($r3, null, null, null, null, null, null)";
		String nullCheck = "if $r2 != null goto label1";
		String moveToFirst = "interfaceinvoke $r2.<android.database.Cursor: boolean moveToFirst()>()";
		String read = "$r4 = interfaceinvoke $r2.<android.database.Cursor: java.lang.String getString(int)>(0)";
		ExceptionAnalyzer analyzer = new ExceptionAnalyzer();
		// A query, a null check and a read with no moveToFirst give the "not moved to index 0"
		// cause.
		analyzer.CursorIndex(new String[] { query, nullCheck, read });
		// With moveToFirst called but its result not tested, only the empty-result check is
		// reported missing.
		analyzer.CursorIndex(new String[] { query, nullCheck, moveToFirst, read });
		// Without the null check, the empty-result cause gains a clause about the null check.
		analyzer.CursorIndex(new String[] { query, moveToFirst, read });
		// Splitting on "Root cause: " gives the text before the first cause plus one part per
		// CursorIndex call, so three calls give 4.
		String[] causes = Files.readString(Paths.get(StaticData.result_folder, "rules_report.txt")).split("Root cause: ");
		assertEquals(4, causes.length);
		// The method and line in the message come from StaticData.fullMethod and causedByNum,
		// whatever they hold at this point.
		assertTrue(causes[1], causes[1].startsWith("The cursor in Method \"" + StaticData.fullMethod + "(at line " + StaticData.causedByNum + ")\" has not been moved to index 0 before access"));
		assertTrue(causes[2], causes[2].split("\n")[0].endsWith("has not check whether the query result is empty or not(i.e.,if (cursor.moveToFirst()))"));
		assertTrue(causes[3], causes[3].split("\n")[0].endsWith("besides, you have not check whether the cursor is null or not, query may fail sometimes."));
	}
}
