/*
 * Runs as a Soot whole-program phase that links background-thread call sites to the code they run
 * and hands those classes to the crash pattern checks. internalTransform logs the APK load time
 * and keeps application classes whose names contain StaticData.package_name. It then gathers all
 * their methods and scans each method's Jimple text, mapping Thread.start() and
 * AsyncTask.execute(Runnable) call sites to the run() method of the Runnable where that can be
 * resolved; the pairs go into StaticData.source_target. Classes named as targets of that map get
 * all their methods put in target_methods, which PatternAnalyzer then checks. lookup_class and
 * lookup_method are static, so they are shared by every instance and by getImplementedClass.
 */
package edu.evvonia.soot;

import edu.evvonia.crashDetection.AnalyzeApk;
import edu.evvonia.crashDetection.PatternAnalyzer;
import edu.evvonia.url.StaticData;
import edu.evvonia.util.Report;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import soot.Scene;
import soot.SceneTransformer;
import soot.SootClass;
import soot.SootMethod;
import soot.util.Chain;

public class MyTransformer extends SceneTransformer{

	/**
	 * Maps each class that is the target of some source_target entry to a list of all its methods.
	 * classLevelCheck fills it and the PatternAnalyzer checks read it.
	 */
	Map<SootClass, ArrayList<SootMethod>> target_methods = new HashMap<SootClass, ArrayList<SootMethod>>();	
	static Set<SootClass> lookup_class = new HashSet<SootClass>();
	
	public static Set<SootMethod> lookup_method = new HashSet<SootMethod>();

	CFGAnalysis buildcfg = new CFGAnalysis();


	String className = "";

	PatternAnalyzer pattern = new PatternAnalyzer();

	ArrayList<String> wrongAPIUses = new ArrayList<String>();

	Report reporter = new Report();

	@Override
	protected void internalTransform(String phaseName, Map<String, String> options) {

		// counting time
		AnalyzeApk.end_apk_load = System.currentTimeMillis();
		// Elapsed milliseconds from start_apk_load to this phase. The integer division below
		// reports whole seconds, e.g. 2500 ms prints as 2.
		long timer = AnalyzeApk.end_apk_load - AnalyzeApk.start_apk_load;

		try {
			reporter.writeToReport("Apk load time: " + timer/1000 + " Seconds.");
		} catch (IOException e1) {
			e1.printStackTrace();
		}		

		try {
			Chain<SootClass> chain = Scene.v().getApplicationClasses();
			
			// Names are matched by substring, so any class whose name contains the package name is
			// kept, except instrumentation classes containing "EmmaInstrument".
			for(SootClass sootClass : chain){
				
				/*******package filtering ********/
				if(sootClass.toString().contains(StaticData.package_name) && !sootClass.toString().contains("EmmaInstrument")){
					lookup_class.add(sootClass);
				}
			} 
			
			// A failure in one class is logged and the loop goes on with the rest.
			for(SootClass sootClass : lookup_class){
				try {
					handleSootClass(sootClass);
				} catch (Exception e) {
					System.out.println("Exception: " + sootClass);
					System.err.println("handleSootClasses: " + e.toString());
				}
			}

		} catch (Exception e) {
			System.err.println("getSootClasses: " + e.toString());
		}

		/*******Normal callback methods and implements InnerClass Start*******/
		try {
			// Must run after lookup_method is filled above, and before classLevelCheck, which
			// reads the source_target entries this adds.
			methodLevelCheckInnerClass(lookup_method);
		} catch (IOException e) {
			e.printStackTrace();
		}		
		
		System.out.println("--------------refined source target-----------------------");
		for (Map.Entry<String, String> entry : StaticData.source_target.entrySet()) {
			System.out.println("Key = " + entry.getKey() +
					", Value = " + entry.getValue());
		}		
		/*******Normal callback methods and implements InnerClass End*******/

		for(SootClass sootClass : lookup_class){
			try {
				classLevelCheck(sootClass);			
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		try {
			pattern.methodLevelCheck_viewnotattached(target_methods);									
			pattern.methodLevelCheck_uiupdate_looper(target_methods);				
		} catch (IOException e) {
			e.printStackTrace();
		}		

	}


	/**
	 * Walks each body from the bottom up. A Thread.start() line sets the thread variable, e.g.
	 * "virtualinvoke r1.<java.lang.Thread: void start()>()" gives r1. The Thread(Runnable)
	 * constructor above it swaps in its argument, e.g. ($r2) gives $r2, and the assignment to that
	 * variable gives the Runnable's class.
	 */
	private void methodLevelCheckInnerClass(Set<SootMethod> lookup_method) throws IOException {
		
		String thread = ""; // thread variable, then its Runnable argument
		int flag = 0; // index of start
		String tmpStatement = "";
		
		for(SootMethod method : lookup_method){
			
			// Only flag is reset per method; thread and tmpStatement are overwritten when the next
			// start() line is found.
			flag = 0;

			String[] lines = new String[0];
			try {
				lines = method.retrieveActiveBody().toString().split("\n");
			} catch (Exception e) {
				System.err.println(e);
				// Methods whose body cannot be retrieved are skipped.
				continue;
			}
				
			// walk the body backwards: Thread.start() -> Thread.<init>(Runnable) -> Runnable definition
			for(int i=lines.length-1; i>=0; i--){
				lines[i] = strip(lines[i]);
				if(lines[i].contains("java.lang.Thread: void start()")){
					
					thread = lines[i].split(".<java.lang.Thread: void start\\(\\)>")[0].split("\\s+")[1];
					flag = 1;
					tmpStatement = lines[i];
				}							
				if(flag == 1 && lines[i].contains("java.lang.Thread: void <init>(java.lang.Runnable)") && lines[i].contains(thread)){					
					
					thread = lines[i].split("\\)>\\(")[1].split("\\)")[0];
					flag = 2;
				}
				
				// An assignment that is neither a "new" nor a field read through r0 adds no entry,
				// but it still ends the search for this start() call.
				if(flag == 2 && lines[i].startsWith(thread + " = ")){
					if(lines[i].startsWith(thread + " = new")){
						// The key is the start() statement plus "__" plus the method signature
						// inside <>, e.g. "...start()>()__com.a.Main: void
						// onCreate(android.os.Bundle)". The value is the new class followed by ":
						// void run()".
						StaticData.source_target.put(tmpStatement.replace(";", "") 
								+ "__" + method.toString().split("<")[1].split(">")[0], lines[i].split("= new ")[1].split(";")[0]+ ": void run()");
					}else if(lines[i].contains("r0.<")){
						// Runnable read from a field of this class; resolve it through the field owner's constructor
						thread = lines[i].split(" = ")[1].split(";")[0];
						String sClass = lines[i].split("r0.<")[1].split(":")[0];
						
						sClass = findInnerClassName(sClass, thread);
						StaticData.source_target.put(tmpStatement.replace(";", "") 
								+ "__" + method.toString().split("<")[1].split(">")[0], sClass + ": void run()");
					}
					
					System.out.println(method.toString() + "------");
					flag = 0;
				}		
				
			}
			
			// Receives the lines already stripped above. It only rewrites an existing
			// source_target entry whose value is the AsyncTask.execute(Runnable) signature.
			AsynctaskInnerRunnable(lines, method);
					
		}
		
	}

	/**
	 * Returns methodBodyCheck's result on the first constructor of the looked-up class named
	 * sClass. Returns null if no looked-up class with that name has a constructor.
	 */
	private String findInnerClassName(String sClass, String var) throws IOException {
		
		for(SootClass cls: lookup_class){
			if(cls.toString().equals(sClass)){
				
				for(SootMethod method: cls.getMethods()){
					if(method.toString().contains("void <init>")){
						return methodBodyCheck(method, var);
					}
					
				}			
			}		
		}		

		return null;
	}


	/**
	 * Traces var backwards through one body. The last line assigning to var gives its source, e.g.
	 * "r0.<a.B: java.lang.Runnable r> = $r1;" gives $r1, and a "$r1 = new a.B$1;" above it returns
	 * "a.B$1". If no such line exists, the traced name is returned as it stands.
	 */
	private String methodBodyCheck(SootMethod sootMethod, String var) throws IOException {
		
		String[] lines = sootMethod.retrieveActiveBody().toString().split("\n");
		int flag = 0;
		for(int i=lines.length-1; i>=0; i--){
			lines[i] = strip(lines[i]);
			if(lines[i].contains(var + " = ") && flag == 0){
				var = lines[i].split(" = ")[1].split(";")[0];
				flag = 1;
			}							
			if(flag == 1 && lines[i].startsWith(var + " = new")){
				return lines[i].split("= new ")[1].split(";")[0];
			}		
		}
		
		return var;
	}


	/**
	 * Only the first AsyncTask.execute(Runnable) entry recorded for this method is examined, and
	 * its value is replaced if a new Runnable is found.
	 */
	private void AsynctaskInnerRunnable(String[] lines, SootMethod method) {
		// maps a Runnable passed to AsyncTask.execute(Runnable) to its run() method
		String mthd = method.toString().split("<")[1].split(">")[0];
		for (Map.Entry<String, String> entry : StaticData.source_target.entrySet()) {
						
			if(mthd.equals(entry.getKey().split("__")[1]) && entry.getValue().equals("android.os.AsyncTask: void execute(java.lang.Runnable)")){
				
				String var = "";
				int flag = 0;
				for(int i=lines.length-1; i>=0; i--){
					lines[i] = strip(lines[i]);
					if(lines[i].contains("android.os.AsyncTask: void execute(java.lang.Runnable)")){
						
						// The argument is the text between the execute signature's "(" and ");",
						// e.g. "$r4".
						var = lines[i].split("android.os.AsyncTask: void execute\\(java.lang.Runnable\\)>\\(")[1].split("\\);")[0];						
						flag = 1;						
					}							
					if(flag == 1 && lines[i].startsWith(var + " = ")){
						if(lines[i].startsWith(var + " = new")){
							StaticData.source_target.put(entry.getKey(), lines[i].split("= new ")[1].split(";")[0]+ ": void run()");
						}						
						System.out.println(method.toString() + "------");
						flag = 0;
					}						
				}	
				
				break;
			}			
		}
		
	}


	/**
	 * Removes leading spaces only. Other whitespace such as tabs stays, and an all-space line is
	 * returned unchanged.
	 */
	private String strip(String s) {
		for(int i=0;i<s.length();i++){
			if (s.charAt(i)!=' '){
				s = s.substring(i,s.length());
				break;}			
		}	
		return s;
	}


	private void handleSootClass(SootClass sootClass) {
		for (SootMethod sootMethod : sootClass.getMethods()) {	
			lookup_method.add(sootMethod);
		}	
	
	}
	
	/**
	 * For each source_target value, the part before ": " names the class that holds the target
	 * method. If that is this class, all its methods are stored in target_methods.
	 */
	private void classLevelCheck(SootClass lookup_class) throws IOException{

		ArrayList<SootMethod> methods = new ArrayList<SootMethod>();

		for (Map.Entry<String, String> entry : StaticData.source_target.entrySet()) {

			String caller = entry.getValue().split(": ")[0];

			if(lookup_class.toString().equals(caller)){
				// The same list is cleared and refilled on every match, so repeated matches still
				// leave a single copy of the methods.
				methods.clear();

				for (SootMethod sootMethod : lookup_class.getMethods()) {
					methods.add(sootMethod);
				}

				target_methods.put(lookup_class, methods);
			}

		}

	}

	/**
	 * Returns the name of a looked-up class that has an interface named exactly class1; if several
	 * do, HashSet iteration order decides which. With no match, class1 itself is returned.
	 */
	public static String getImplementedClass(String class1) {
		// find the class implementing the given interface
		for(SootClass cls : MyTransformer.lookup_class){
			for(SootClass i : cls.getInterfaces()){
				if(i.toString().equals(class1)){
					return cls.toString();
				}
			}
		}
		
		return class1;
	}
	
}
