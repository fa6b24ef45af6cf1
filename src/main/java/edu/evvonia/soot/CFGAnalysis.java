/*
 * Works on Soot methods. buildCFG builds an exceptional unit graph from a method's active body.
 * For methods whose signature contains onClick, it prints assignment right-hand sides that lack
 * "new". It then plots the graph to a DOT file named after the signature and returns the graph.
 * getCallee scans a method's Jimple text for the first static call into the app package. It
 * resolves that call against MyTransformer.lookup_method, which must already be populated.
 */
package edu.evvonia.soot;

import edu.evvonia.url.StaticData;

import java.io.IOException;
import java.util.Iterator;
import java.util.Set;

import soot.Body;
import soot.SootMethod;
import soot.Unit;
import soot.Value;
import soot.jimple.AssignStmt;
import soot.jimple.DefinitionStmt;
import soot.toolkits.graph.ExceptionalUnitGraph;
import soot.toolkits.graph.UnitGraph;
import soot.util.cfgcmd.CFGToDotGraph;
import soot.util.dot.DotGraph;

public class CFGAnalysis {

	public UnitGraph buildCFG(SootMethod sootMethod) throws IOException {
		Body body = sootMethod.retrieveActiveBody();
		UnitGraph u_graph = new ExceptionalUnitGraph(body);

		Iterator<Unit> iter = u_graph.iterator();

		while (iter.hasNext()) {
			Unit u = iter.next();
			if (u instanceof DefinitionStmt) {

				DefinitionStmt ds = (DefinitionStmt) u;
				Value right = ds.getRightOp();
				// AssignStmt有等号
				if (ds instanceof AssignStmt) {
					if (sootMethod.toString().contains("onClick")) {
						if (!right.toString().contains("new")) {
							System.out.println(right.toString());
						}
					}

				}
			}
		}
		CFGToDotGraph cfgToDot = new CFGToDotGraph();
		DotGraph cfgGraph = cfgToDot.drawCFG(u_graph, u_graph.getBody());
		cfgGraph.plot("/home/analyst/" + sootMethod.toString() + ".dot");
		return u_graph;
	}

	public SootMethod getCallee(SootMethod method) throws IOException {
		SootMethod callee = null;

		Set<SootMethod> all_methods = MyTransformer.lookup_method;
		System.out.println(all_methods);

		String[] lines = new String[] {};
		try {
			lines = method.retrieveActiveBody().toString().split("\n");
		} catch (Exception e) {
			System.err.println(e);
			// A method without a retrievable body yields null rather than an exception.
			return null;
		}
		for (String line : lines) {
			if (line.contains("staticinvoke") && line.contains(StaticData.package_name)) {
				// The text between the first '<' and '>' is the callee signature, such as
				// "com.ex.A: void b(int)", which is compared with the same slice of each known
				// method.
				String mtd = line.split("<")[1].split(">")[0];
				for (SootMethod m : all_methods) {
					if (m.toString().split("<")[1].split(">")[0].equals(mtd)) {
						callee = m;
						break;
					}
				}
			}
			// Scanning stops at the first line that resolves; static calls with no known match are
			// skipped.
			if (callee != null) {
				break;
			} else {
				continue;
			}

		}
		return callee;
	}
}
