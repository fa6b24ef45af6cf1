/*
 * Runs two checks over background classes and their methods, then reports findings against the
 * call-graph entries in StaticData.source_target. The first check looks for dialog and getString
 * API use in AsyncTask callbacks or run(). The second looks for UI-update APIs, and for Looper
 * APIs used without Looper.prepare, in doInBackground or run(). Both checks recurse through
 * in-package callees, using previousHandledMethods to avoid revisits. They collect "signature_api"
 * strings into a per-class set, which output stores in StaticData.result and writes to the report.
 */
package edu.evvonia.crashDetection;

import edu.evvonia.soot.CFGAnalysis;
import edu.evvonia.soot.MyTransformer;
import edu.evvonia.soot.PDGAnalysis;
import edu.evvonia.url.StaticData;
import edu.evvonia.util.Report;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import soot.Body;
import soot.SootClass;
import soot.SootMethod;
import soot.toolkits.graph.UnitGraph;
import soot.toolkits.graph.pdg.EnhancedUnitGraph;
import soot.toolkits.graph.pdg.HashMutablePDG;
import soot.toolkits.graph.pdg.ProgramDependenceGraph;

public class PatternAnalyzer {
	Map<SootMethod, SootMethod> asyncClassCallsequence = new HashMap<>();
	Report report = new Report();

	PDGAnalysis pdgAnalysis = new PDGAnalysis();
	CFGAnalysis cfgAnalysis = new CFGAnalysis();

	/**
	 * Methods already walked for the current class. It is cleared at the start of each class and
	 * filled before recursing, so call cycles such as A→B→A stop.
	 */
	Set<SootMethod> previousHandledMethods = new HashSet<>();

	public void methodLevelCheck_viewnotattached(
			Map<SootClass, ArrayList<SootMethod>> target_methods)
			throws IOException {

		// One set is reused for every class and cleared at the start of each iteration.
		Set<String> values = new HashSet<String>();
		for (Map.Entry<SootClass, ArrayList<SootMethod>> entry : target_methods
				.entrySet()) {
			// entry.key 是apk中声明的类 asynctask & runnable; entry.value 是 apk中声明的类包含的
			// 三种 类型 的方法
			values.clear();

			previousHandledMethods.clear();
			// 模拟AsyncTask 的方法执行顺序为key-value形式：
			// update 阶段暂时只关注 implementation 的 AsyncTask
			if (entry.getKey().getSuperclass().toString().contains("AsyncTask")) {
				asyncClassCallsequence = modelAsynctask(entry.getClass());
				// 处理模拟生成的方法调用顺序,不在意具体的实现顺序，分别处理所有的collecions 方法，找到所有不安全的方法调用
				for (SootMethod method : entry.getValue()) {
					if (method.toString().contains("onPostExecute")
							|| method.toString().contains("doInBackground")
							|| method.toString().contains("onProgressUpdate")) {
						// The erased Object-typed doInBackground and onPostExecute bridges are
						// skipped so only their typed overrides are walked.
						if (method.toString().contains(
								"java.lang.Object doInBackground(java.lang.Object[])")
								|| method
										.toString()
										.contains(
												"void onPostExecute(java.lang.Object)"))
							continue;

						traverseAPI(method, values);
					}
				}

			} else {
				// 除AsyncTask 之外，需要考虑thread, runnable, handle, handelr。
				// 线程类只分析 run()方法
				for (SootMethod method : entry.getValue()) {
					// For all other classes, only run() is walked.
					if (method.toString().contains("void run()")) {
						traverseAPI(method, values);
					}
				}
			}

			output(values, entry);
		}

	}

	private void traverseAPI(SootMethod method, Set<String> values)
			throws IOException {
		Body body;

		System.out.println("Handling method: " + method.toString());
		previousHandledMethods.add(method);
		try {
			// If the body cannot be retrieved, the outer catch skips every check. Control still
			// reaches the callee step, where checkCallee returns an empty set.
			body = method.retrieveActiveBody();

			for (String api : StaticData.dialogAPIs) {
				// Matching is a substring test on the Jimple text, so any occurrence of the API
				// string triggers the PDG check.
				if (body.toString().contains(api)) {
					try {
						// Build the PDG.
						UnitGraph g = new EnhancedUnitGraph(body);
						ProgramDependenceGraph pdg = new HashMutablePDG(g);
						// The entry is added only when the PDG check fails.
						Boolean result = pdgAnalysis.traversePDG(pdg, api);

						if (!result) {
							// For method <a.B: void run()> and api X, the recorded entry is "a.B:
							// void run()_X".
							values.add(formatString(method.toString()) + "_" + api);
						}

					} catch (Exception e) {
						System.out.println("Cannot create pdg for method: "
								+ method.toString());

						Boolean f = false;
						// Fallback when the PDG cannot be built or traversed: the API is recorded
						// unless the body contains any activity-checking API string.
						for (String activitycheck : StaticData.activityCheckingAPIs) {
							if (body.toString().contains(activitycheck)) {
								f = true;
							}
						}

						if (!f) {
							values.add(formatString(method.toString()) + "_"
									+ api);
						}
					}
				}
			}
			values = handleGetString(method, body, values);
		} catch (Exception e) {
		}

		Set<SootMethod> calleeMethods = checkCallee(method);
		if (calleeMethods.size() != 0) {
			for (SootMethod callee : calleeMethods) {
				if (hasVisited(callee)) {
				} else {
					// Findings from callees go into the same set, attributed to the callee's own
					// signature.
					traverseAPI(callee, values);
				}
			}
		}
	}

	private boolean hasVisited(SootMethod callee) {
		// Methods are compared by signature text, so distinct SootMethod objects with the same
		// signature count as visited. The search is a linear scan.
		for (SootMethod sm : previousHandledMethods) {
			if (sm.toString().equals(callee.toString())) {
				return true;
			}
		}
		return false;
	}

	private String formatString(String signature) {
		// Returns the text between the first "<" and the next ">": "<a.B: void run()>" gives "a.B:
		// void run()".
		return signature.split("<")[1].split(">")[0];
	}

	private Set<String> handleGetString(SootMethod method, Body body,
			Set<String> values) {
		System.out.println(method.getDeclaringClass().toString());
		System.out.println(method.getDeclaringClass().getSuperclass()
				.toString());

		// Inner classes are checked only when their outer class name contains "Fragment". Their
		// own superclass is not looked at.
		if (method.getDeclaringClass().isInnerClass()) {
			// TODO 分情况讨论
			if (method.getDeclaringClass().getOuterClass().toString()
					.contains("Fragment")) {
				for (String api : StaticData.getString) {
					if (body.toString().contains(api)) {
						values.add(formatString(method.toString()) + "_" + api);
					}
				}
				return values;
			}

		} else if (method.getDeclaringClass().getSuperclass().toString()
				.contains("Fragment")) {
			for (String api : StaticData.getString) {
				if (body.toString().contains(api)) {
					values.add(formatString(method.toString()) + "_" + api);
				}
			}
			return values;
		}
		return values;
	}

	private Set<SootMethod> checkCallee(SootMethod method) throws IOException {
		Set<SootMethod> calleeMethods = new HashSet<>();
		// Only methods present in MyTransformer.lookup_method can be returned; calls to anything
		// else are dropped.
		Set<SootMethod> all_methods = MyTransformer.lookup_method;
		String[] lines = new String[0];
		try {
			Body body = method.retrieveActiveBody();
			lines = body.toString().split("\n");
			for (String line : lines) {
				// Plain invokes into the app package: the signature between the first "<" and ">"
				// is matched against lookup_method, and the first match is taken.
				if (line.contains("invoke")
						&& line.contains(StaticData.package_name)
						&& !line.contains("interfaceinvoke")) {

					String mtd = line.split("<")[1].split(">")[0];
					for (SootMethod m : all_methods) {
						if (m.toString().split("<")[1].split(">")[0]
								.equals(mtd)) {
							calleeMethods.add(m);
							break;
						}
					}
				}

				// 是否采用更加精准的方式，使用Jimple中的特征，来减少误报率
				else if (line.contains("interfaceinvoke")
						&& line.contains(StaticData.package_name)) {
					// For "interfaceinvoke r1.<a.I: void go()>()", tmpMethod is "void go()". The
					// class comes from getImplementedClass("a.I"), and the lookup key becomes
					// "<that class>: void go()".
					String tmpMethod = line.split(": ")[1].split(">")[0];
					String cls = MyTransformer
							.getImplementedClass(line.split("<")[1].split(": ")[0]);
					tmpMethod = cls + ": " + tmpMethod;

					for (SootMethod m : all_methods) {
						if (m.toString().split("<")[1].split(">")[0]
								.equals(tmpMethod)) {
							calleeMethods.add(m);
							break;
						}
					}
				}
			}
		} catch (Exception e) {
		}
		return calleeMethods;
	}

	public void methodLevelCheck_uiupdate_looper(
			Map<SootClass, ArrayList<SootMethod>> target_methods)
			throws IOException {
		Set<String> values = new HashSet<String>();
		ArrayList<SootMethod> background_methods = new ArrayList<SootMethod>();

		for (Map.Entry<SootClass, ArrayList<SootMethod>> entry : target_methods
				.entrySet()) {
			values.clear();
			background_methods.clear();
			// A class can yield both a typed doInBackground and a run(); both are checked against
			// the same set.
			previousHandledMethods.clear();
			// A class can contribute both its typed doInBackground and, if it implements Runnable,
			// its run().
			if (entry.getKey().getSuperclass().toString().contains("AsyncTask")) {
				asyncClassCallsequence = modelAsynctask(entry.getClass());
				for (SootMethod m : entry.getValue()) {
					if (m.toString().contains("doInBackground")) {
						// The erased Object-typed doInBackground bridge is skipped.
						if (!m.toString()
								.contains(
										"java.lang.Object doInBackground(java.lang.Object[])")) {
							background_methods.add(m);
						}
					}
				}
			}

			// Only interfaces the class declares directly are examined.
			for (SootClass iface : entry.getKey().getInterfaces()) {
				if (iface.toString().contains("Runnable")) {
					for (SootMethod m : entry.getValue()) {
						if (m.toString().contains("void run()")) {
							background_methods.add(m);
						}
					}
				}
			}

			for (SootMethod method : background_methods) {
				values = checkViolation(method, values);
			}

			output(values, entry);
		}
	}

	private Set<String> checkViolation(SootMethod m, Set<String> values)
			throws IOException {
		// 每次只对其中一个元素做处理，便于加以区分过程中对应的后台方法

		// 给HashMap 送的方法已经是不重复的了
		System.out.println("Handling method: " + m.toString());

		previousHandledMethods.add(m);
		Body body = null;
		try {
			body = m.retrieveActiveBody();
		} catch (Exception e) {
			e.printStackTrace();
			// On failure the method contributes nothing and its callees are not visited.
			return values;
		}

		// 使用Jimple 语句 实现code
		for (String api : StaticData.updateUiApis) {
			// 一个方法 对应事故下的某个api，那么后期的checkCallee
			// 可以照样返回上一层的调用方法吧，
			if (body.toString().contains(api)) {
				// Every UI-update API string present in the body is recorded, with no further
				// condition.
				values.add(formatString(m.toString()) + "_" + api);
			}
		}

		for (String api : StaticData.looperWrongAPIs) {
			if (body.toString().contains(api)) {
				// The prepare test is per method: a Looper.prepare in a caller does not suppress a
				// hit in a callee.
				if (!body.toString().contains("android.os.Looper: void prepare()"))
					values.add(formatString(m.toString()) + "_" + api);
			}
		}

		Set<SootMethod> calleeMethods = checkCallee(m);
		if (calleeMethods.size() != 0) {
			for (SootMethod callee : calleeMethods) {
				if (hasVisited(callee)) {
				} else {
					checkViolation(callee, values);
				}
			}
		} else {
			return values;
		}
		return values;
	}

	private void output(Set<String> values, Map.Entry<SootClass, ArrayList<SootMethod>> entry)
			throws IOException {
		String backgroundMethodForInstrument = "";
		// Nothing is stored or reported for a class with no findings.
		if (values.size() != 0) {
			StaticData.result.put(entry.getKey().toString(), values);
			for (Map.Entry<String, String> source_target_entry : StaticData.source_target
					.entrySet()) {
				System.out.println(source_target_entry.getValue());
				System.out.println("--------------------");
				System.out.println(entry.getKey());
				// entry.key 表示某个实现了并发接口的类（文件）
				if (source_target_entry.getValue().split(": ")[0]
						.equals(entry.getKey().toString())) {
					if (entry.getKey().hasSuperclass()) {
						// 当后台类是 AsyncTask 时，需要找到它在cg 中对应的doinbackground 方法 signature
						if (entry.getKey().getSuperclass().toString()
								.contains("AsyncTask")) {
							// For AsyncTask classes, the reported method is the callee of the
							// target's first VIRTUAL edge in the call graph.
							backgroundMethodForInstrument = getdoInbackground(
									AnalyzeApk.cg_url,
									source_target_entry.getValue());
						}

						// 当后台方法是 Thread 时，backgroundMethod 即通过搜索CG 中该thread触发的背景
						// methods得到
						if (entry.getKey().getSuperclass().toString()
								.contains("Thread")) {
							// 需要考虑多个background method，按行打印到 &statement
							// instantiation 后面即可
							backgroundMethodForInstrument = source_target_entry.getValue();
						}

						// 当后台类只是<implement Runnable>时，backgroundMethod 亦可通过搜索CG 中该thread
						// 触发的背景methods 得到
						if (entry.getKey().getInterfaceCount() > 0) {
							// When several conditions hold, the later assignment wins. A Thread
							// subclass or a class directly implementing java.lang.Runnable reports
							// the target itself.
							for (SootClass iface : entry.getKey()
									.getInterfaces()) {
								if (iface.toString().contains(
										"java.lang.Runnable")) {
									backgroundMethodForInstrument = source_target_entry
											.getValue();
								}
							}
						}
					}

					try {
						// The key "s__a.B: void f()" is split into statement "s" and source "a.B:
						// void f()".
						report.writeToReport("statement = "
								+ source_target_entry.getKey().split("__")[0]
								+ " ==> source = "
								+ source_target_entry.getKey().split("__")[1]
								+ " ==> Key = " + entry.getKey()
								+ " ==> Values = " + values
								+ " ==> backgroundMethod = "
								+ backgroundMethodForInstrument);

					} catch (IOException e) {
						e.printStackTrace();
					}
					System.out.println("statement = "
							+ source_target_entry.getKey().split("__")[0]
							+ " ==> source = "
							+ source_target_entry.getKey().split("__")[1]
							+ " ==> Key = " + entry.getKey() + " ==> Values = "
							+ values + " ==> backgroundMethod = "
							+ backgroundMethodForInstrument);
					// only the first matching entry is reported
					return;
				}
			}
		}
	}

	private String getdoInbackground(String cg_url, String method)
			throws IOException {
		// The call-graph file is read again on every call.
		java.io.File file = new java.io.File(cg_url);
		StringBuilder cg = new StringBuilder();
		BufferedReader br = new BufferedReader(new FileReader(file));

		String temp = "";
		while ((temp = br.readLine()) != null) {
			cg.append(System.lineSeparator() + temp);
		}
		br.close();

		String[] cg_lines = cg.toString().split("\n");

		for (String line : cg_lines) {
			if (line.length() > 0 && line.startsWith("VIRTUAL edge")
					&& line.contains(" in <" + method + "> ==>")) {
				// Returns the callee of the first VIRTUAL edge whose source is the given method.
				// If no such edge exists, the method itself is returned.
				return line.split("> ==> <")[1].split(">")[0];
			}
		}
		return method;
	}

	private ArrayList<String> getWrongAPIs() {
		// Looper APIs come first in the list, followed by the UI-update APIs.
		ArrayList<String> wrongapis = new ArrayList<String>();
		for (String s : StaticData.looperWrongAPIs) {
			wrongapis.add(s);
		}
		for (String s : StaticData.updateUiApis) {
			wrongapis.add(s);
		}
		return wrongapis;
	}

	// Placeholder: returns the current call sequence unchanged
	private Map<SootMethod, SootMethod> modelAsynctask(
			Class<? extends Map.Entry> asynclass) {
		return asyncClassCallsequence;
	}
}
