/*
 * Turns a matched crash pattern into report text. Each public method tests the scanned class, or
 * the Jimple lines it is given, against crash facts kept in static StaticData fields: the crashing
 * frame, its class, the full method and the line number. It then builds a root-cause sentence and
 * passes it to writeToReport. writeToReport writes the APK name, exception, category, root cause,
 * description and a numbered fix list from StaticData to this instance's Report, so StaticData
 * must hold the current crash before any method runs. The thread checks write one entry per
 * Runnable interface and one more for an AsyncTask superclass, so one class can produce several
 * entries.
 */
package edu.evvonia.soot;

import edu.evvonia.url.StaticData;
import edu.evvonia.util.Report;

import java.io.IOException;

import soot.SootClass;

public class ExceptionAnalyzer {

	/**
	 * Every entry this analyzer writes goes through this one Report instance.
	 */
	Report report = new Report();
	
	/**
	 * Writes nothing unless lookup_class's name equals StaticData.causedByLine_last. The dialog
	 * call named in the report is the last dot-separated piece of causedByLine_front, e.g.
	 * "android.app.Dialog.show" gives "show".
	 */
	public void badtokenViewnotAttached(String stackExceptionMsg, SootClass lookup_class) throws IOException {

		// Case 2: WindowManager$BadTokenException: Unable to add window -- token null

		if(lookup_class.toString().equals(StaticData.causedByLine_last)){
			
			String tmp = StaticData.causedByLine_front;
			int length = tmp.split("\\.").length;
			// last segment of the crashing call, i.e. the method name
			String methodName = tmp.split("\\.")[length-1];
			String root_cause = "";
			
			// Interfaces are matched by substring, so any interface whose name contains "Runnable"
			// counts, and each match writes its own full report entry.
			for(SootClass interface1 : lookup_class.getInterfaces()){
				if(interface1.toString().contains("Runnable")){
					root_cause = "Activity/Fragment "+"\"" + lookup_class.toString() + "\"" + " started a new thread via "+ "\"" 
							+ interface1.toString() + "\""+", and try to " + methodName + " a dialog in the new thread when "+
							"the activity is finished.";	
					writeToReport(root_cause);
				}
			}

			// This test is independent of the interface loop, so a class that both implements a
			// Runnable interface and extends an AsyncTask class is reported twice.
			if(lookup_class.hasSuperclass() && lookup_class.getSuperclass().toString().contains("AsyncTask")){
				root_cause = "Activity/Fragment "+"\"" + lookup_class.toString() + "\"" + " started a new thread via "+ "\"" 
						+ lookup_class.getSuperclass().toString() + "\""+", and try to " + methodName + " a dialog in the new thread when "+
						"the activity is finished.";		
				writeToReport(root_cause);
			}

		}
	}
	
	/**
	 * Classifies cursor use in one forward pass over Jimple lines, using index as a state machine.
	 * 0 means nothing seen, 1 means a query result was assigned, 2 means that variable was
	 * null-checked in an if, 3 means a bare moveToFirst followed the null check, and 4 means a
	 * bare moveToFirst came with no null check.
	 */
	public void CursorIndex(String[] method_body_lines) {

		String query = "";
		String root_cause = "";
		int index = 0; // 0: no cursor query found yet
		int find_moveToFirst = 0; // 1: moveToFirst() found on the cursor
		for(int i=0; i< method_body_lines.length; i++){
			String line = method_body_lines[i];
			
			// The cursor variable is the left side of the assignment, e.g. "$r3 = virtualinvoke
			// $r2.<...: android.database.Cursor query(...)>(...)" gives "$r3". Any later matching
			// line resets index to 1 and replaces that variable.
			if(line.contains("android.database.Cursor") && line.toLowerCase().contains("query")){
				index = 1;
				query = line.split(" = ")[0].trim();
			}			
			if(index == 1 && line.contains("if") && (line.contains(query + " != null") || line.contains(query + " == null"))){
				index = 2;
			}			
			// A moveToFirst line that contains "=" (its result is assigned, as when it feeds an
			// if) is not counted. Only a bare call statement on the cursor moves the state.
			if(index == 2 && line.contains("moveToFirst()") && line.contains(query) && !line.contains("=")){
				find_moveToFirst = 1;
				index = 3;
			}			
			// Reached without passing through state 2, meaning moveToFirst was called before any
			// null check on the cursor was seen.
			if(index == 1 && line.contains("moveToFirst()") && line.contains(query) && !line.contains("=")){
				find_moveToFirst = 1;
				index = 4;
			}

		}	
		
		// No bare moveToFirst on the cursor was found at all, so the report says the cursor was
		// read at its starting position.
		if(find_moveToFirst == 0){
			root_cause = "The cursor in Method \"" + StaticData.fullMethod + "(at line "+ StaticData.causedByNum 
					+ ")\" has not been moved to index 0 before access, "
					+ "it is at index -1 by default. "; 
		}else{
			if(index == 3){
				// has check if null, but have not check if the query result is empty or not
				root_cause = "The cursor in Method \"" + StaticData.fullMethod + "(at line "+ StaticData.causedByNum 
						+ ")\" has not check whether the query result is empty or not(i.e.,"
						+ "if (cursor.moveToFirst()))";			
			}else{
				if(index == 4){
					root_cause = "The cursor in Method \"" + StaticData.fullMethod + "(at line "+ StaticData.causedByNum 
							+ ")\" has not check whether the query result is empty or not(i.e.,"
							+ "if (cursor.moveToFirst()))"
							+ "; besides, you have not check whether the cursor is null or not, "
							+ "query may fail sometimes." ;		
				}else{
					// Reached when a moveToFirst was found but a later query line reset index to 1
					// or 2.
					root_cause = "The cursor in Method \"" + StaticData.fullMethod + "(at line "+ StaticData.causedByNum 
							+ ")\" has not check if the access line exists or not, "
							+ "missing \"if (cursor.moveToFirst())\" probably.";			
				}					
			}	
		}
		
		// Unlike the other checks, a write failure here is printed and swallowed instead of being
		// thrown to the caller.
		try {
			writeToReport(root_cause);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Uses the same class-name guard and thread tests as the dialog check. Here c is
	 * causedByLine_front minus its last dot segment, e.g. "android.widget.Toast.makeText" gives
	 * "android.widget.Toast", and c is the type the report blames for creating a Handler.
	 */
	public void runtimeLooper(SootClass lookup_class) throws IOException {
		
		if(lookup_class.toString().equals(StaticData.causedByLine_last)){
			
			for(SootClass interface1 : lookup_class.getInterfaces()){
				if(interface1.toString().contains("Runnable")){
					String[] line_1 = StaticData.causedByLine_front.split("\\.");
					String c = line_1[0];
					// Appends every segment except the last, so a value with no dot leaves c as
					// the whole string.
					for(int j=1;j<line_1.length;j++){
						if(j < line_1.length-1){
							c += "." + line_1[j]; // add back "."
						}
					}
					String root_cause = "In method \""+StaticData.fullMethod+"\"" + ", it trying to call " + "\"" + 
							StaticData.causedByLine_front + "\"" + "in a background thread -- " + "\"" + interface1.toString() + "\"" +"," + 
							"which has no looper by default, and " + "\"" +  c + "\""
							+ " will initially make new handler() to handle message, but without a looper.";
					writeToReport(root_cause);

				}
			}

			if(lookup_class.hasSuperclass() && lookup_class.getSuperclass().toString().contains("AsyncTask")){
				String[] line_1 = StaticData.causedByLine_front.split("\\.");
				String c = line_1[0];
				for(int j=1;j<line_1.length;j++){
					if(j < line_1.length-1){
						c += "." + line_1[j]; // add back "."
					}
				}
				String root_cause = "In method \""+StaticData.fullMethod+"\"" + ", it trying to call " + "\"" + 
						StaticData.causedByLine_front + "\"" + " in a background thread -- " + "\"" + lookup_class.getSuperclass().toString() + "\"" +", " + 
						"which has no looper by default, and " + "\"" +  c + "\""
						+ " will initially make new handler() to handle message, but without a looper.";
				writeToReport(root_cause);

			}
				
		}
	}

	/**
	 * Works like runtimeLooper, but c is StaticData.fullMethod without its last dot segment, and
	 * the report names c as the fragment class.
	 */
	public void fragmentnotattached(SootClass lookup_class) throws IOException {
		if(lookup_class.toString().equals(StaticData.causedByLine_last)){

			for(SootClass interface1 : lookup_class.getInterfaces()){
				if(interface1.toString().contains("Runnable")){					
					String[] line_1 = StaticData.fullMethod.split("\\.");
					String c = line_1[0];
					for(int j=1;j<line_1.length;j++){
						if(j < line_1.length-1){
							c += "." + line_1[j]; // add back "."
						}
					}
					
					String root_cause = "Class " + "\"" + lookup_class + "\""
							+ " starts a new thread via " + "\"" 
							+ interface1.toString() + "\"" + " and tries to get resources"
							+ " in Fragment " + "\"" + c + "\"" + " from Activity, "
							+ "however, the fragment is detached from the Activity before the background thread finished, "
							+ "throwing such exception.";
					writeToReport(root_cause);
				}
			}

			if(lookup_class.hasSuperclass() && lookup_class.getSuperclass().toString().contains("AsyncTask")){
				String[] line_1 = StaticData.fullMethod.split("\\.");
				String c = line_1[0];
				for(int j=1;j<line_1.length;j++){
					if(j < line_1.length-1){
						c += "." + line_1[j]; // add back "."
					}
				}
				String root_cause = "Class " + "\"" + lookup_class + "\""
						+ " starts a new thread via " + "\"" 
						+ lookup_class.getSuperclass().toString() + "\"" + " and tries to get resources"
						+ " in Fragment " + "\"" + c + "\"" + " from Activity, "
						+ "however, the fragment is detached from the Activity before the background thread finished, "
						+ "throwing such exception.";
						
				writeToReport(root_cause);

			}
			
		}
		
	}
	
	/**
	 * Follows the same flow as badtokenViewnotAttached: the last dot segment of causedByLine_front
	 * is reported as the UI-updating call made from a Runnable or AsyncTask thread.
	 */
	public void calledfromwrongthread(String stackExceptionMsg, SootClass lookup_class) throws IOException {

		if(lookup_class.toString().equals(StaticData.causedByLine_last)){

			String tmp = StaticData.causedByLine_front;
			int length = tmp.split("\\.").length;
			String methodName = tmp.split("\\.")[length-1];
			String root_cause = "";

			for(SootClass interface1 : lookup_class.getInterfaces()){
				if(interface1.toString().contains("Runnable")){

					root_cause = "Class " + "\"" + lookup_class.toString() + "\""
							+ " started a new thread via " + "\"" 
							+ interface1.toString() + "\""+", and try to call" +
							"\"" + methodName + "\"" + ", while " + "\"" +methodName + "\"" 
							+ "tries to update UI which is not allowed in the background thread."; 
					writeToReport(root_cause);

				}
			}

			if(lookup_class.hasSuperclass() && lookup_class.getSuperclass().toString().contains("AsyncTask")){
				root_cause = "Class " + "\"" + lookup_class.toString() + "\""
						+ " started a new thread via " + "\"" 
						+ lookup_class.getSuperclass().toString() + "\""+", and try to call" +
						"\"" + methodName + "\"" + ", while " + "\"" +methodName + "\"" 
						+ "tries to update UI which is not allowed in the background thread."; 
				writeToReport(root_cause);

			}

		}
	}
	
	/**
	 * Fix solutions are numbered from 1 in the order StaticData.solution iterates. An empty list
	 * leaves only the "Fix solution:" heading.
	 */
	private void writeToReport(String root_cause) throws IOException {

		report.writeToReport("\nApk: " + StaticData.apk_name);
		report.writeToReport("\nException: " + StaticData.stackExceptionMsg);
		report.writeToReport("\nCategory: " + StaticData.category);
		report.writeToReport("\nRoot cause: " + root_cause);
		report.writeToReport("\nDescription: " + StaticData.description);

		// report solution
		int num = 1;
		report.writeToReport("\nFix solution: ");
		for(String str : StaticData.solution){
			report.writeToReport("\n    " + num +": "+ str);
			num++;
		}

	}
	
	/**
	 * Writes the same entry as writeToReport, but without a Root cause line.
	 */
	public void writeToFailedReport() throws IOException {

		report.writeToReport("\nApk: " + StaticData.apk_name);
		report.writeToReport("\nException: " + StaticData.stackExceptionMsg);
		report.writeToReport("\nCategory: " + StaticData.category);
		report.writeToReport("\nDescription: " + StaticData.description);

		// report solution
		int num = 1;
		report.writeToReport("\nFix solution: ");
		for(String str : StaticData.solution){
			report.writeToReport("\n    " + num +": "+ str);
			num++;
		}

	}
	
	public void writeToNosuchExceptionReport() throws IOException {
		report.writeToReport("We currently do not implement such exception in our tool, will implement it later.");
	}


}
