/*
 * Reads a text call graph for the current APK, collects background-task edges from it into the
 * shared StaticData.source_target map, and then passes the APK to the Soot analyzer. forAsynctask
 * and forThread each scan the same call-graph text. Each adds entries keyed "statement__source
 * method", with the edge's target method as the value. Soot runs only if at least one entry was
 * found.
 */
package edu.evvonia.crashDetection;

import edu.evvonia.soot.SootStaticAnalyzer;
import edu.evvonia.url.StaticData;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.Map;

public class AnalyzeApk {
	SootStaticAnalyzer soot = new SootStaticAnalyzer();
	/**
	 * Path of the call-graph file; startAnalysis sets it, and PatternAnalyzer reads it again when
	 * it looks up doInBackground edges.
	 */
	public static String cg_url;
	public static long start_apk_load;
	public static long end_apk_load;

	// read the call graph file
	public void startAnalysis(String apk_url) throws IOException {
		// The path is built from StaticData.apk_name, not from apk_url: for apk_name "demo.apk" it
		// is <user.home>/CGs/demo_cg.txt.
		cg_url = System.getProperties().getProperty("user.home") + "/CGs/"
				+ StaticData.apk_name.split("\\.apk")[0] + "_cg.txt";
		System.out.println(cg_url);
		java.io.File file = new java.io.File(cg_url);
		StringBuilder cg = new StringBuilder();
		BufferedReader br = new BufferedReader(new FileReader(file));

		String temp = "";
		while ((temp = br.readLine()) != null) {
			// Each line is prefixed with the separator, so the text starts with one and splitting
			// yields an empty first element.
			cg.append(System.lineSeparator() + temp);
		}
		br.close();
		// 只处理 真实世界中存在的 AsyncTask
		forAsynctask(cg.toString());
		// 处理各种线程的创建形式
		forThread(cg.toString());
		for (Map.Entry<String, String> entry : StaticData.source_target.entrySet()) {
			System.out.println("Key = " + entry.getKey() + ", Value = "
					+ entry.getValue());
		}

		if (StaticData.source_target.size() != 0) {
			// 记录识别后台方法的阶段结束，已完成对所有 AsyncTask 的识别
			AnalyzeApk.start_apk_load = System.currentTimeMillis();
			soot.run(apk_url);
		}
	}

	/**
	 * 找到executor post 的 target 方法
	 */
	private void executorEdge(String cg) {
		// Depends on source_target being filled first: a post edge is kept only when its source
		// method equals a target already stored there.
		String[] cg_lines = cg.split("\n");

		String m = "";
		for (String line : cg_lines) {

			if (!line.startsWith("EXECUTOR edge"))
				continue;

			if (line.contains("post") || line.contains("postDelay")) {
				m = line.split(" in <")[1].split(">")[0];
				for (Map.Entry<String, String> entry : StaticData.source_target
						.entrySet()) {
					if (m.equals(entry.getValue()))
						StaticData.executor_edge.put(m,
								line.split(" ==> <")[1].split(">")[0]);
				}
			}
		}
	}

	/**
	 * 找到 CG中所有 AsyncTask 相关的background 方法
	 */
	private void forAsynctask(String cg) {
		String[] cg_lines = cg.split("\n");

		String target = "";
		for (String line : cg_lines) {
			// The length check skips the empty first element; every other line must contain " ==>
			// <" or the split below throws.
			if (line.length() > 0) {
				target = line.split(" ==> <")[1].split(">")[0];
				if (line.startsWith("ASYNCTASK edge")) {
					// For "ASYNCTASK edge: s in <a.B: void f()> ==> <a.C: void run()>" the key is
					// "s__a.B: void f()" and the value is "a.C: void run()"; a repeated key
					// overwrites the earlier target.
					StaticData.source_target.put(line.split("edge: ")[1]
							.split(" in <")[0]
							+ "__" + line.split(" in <")[1].split("> ==>")[0],
							line.split(" ==> <")[1].split(">")[0]);
				}
				// Static calls to AsyncTask.execute(Runnable) are recorded with the same key and
				// value format as ASYNCTASK edges.
				if (target
						.equals("android.os.AsyncTask: void execute(java.lang.Runnable)")
						&& line.startsWith("STATIC edge")) {
					StaticData.source_target.put(line.split("edge: ")[1]
							.split(" in <")[0]
							+ "__" + line.split(" in <")[1].split("> ==>")[0],
							line.split(" ==> <")[1].split(">")[0]);
				}
			}
		}
	}

	/**
	 * forThread 找到CG中所有 thread 相关的 background 方法
	 */
	private void forThread(String cg) {
		String[] cg_lines = cg.split("\n");
		for (String line : cg_lines) {
			if (line.startsWith("THREAD edge")) {
				// Edges whose source method is Thread.start() itself are skipped, so edges leaving
				// Thread.start() are not recorded.
				if (line.split(" in <")[1].split("> ==>")[0]
						.contains("java.lang.Thread: void start()"))
					continue;

				StaticData.source_target.put(
						line.split("edge: ")[1].split(" in <")[0] + "__"
								+ line.split(" in <")[1].split("> ==>")[0],
						line.split(" ==> <")[1].split(">")[0]);
			}
		}
	}
}
