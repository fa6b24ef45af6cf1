package edu.evvonia.soot;

import edu.evvonia.url.StaticData;

import java.io.IOException;
import java.util.Collections;

import soot.G;
import soot.PackManager;
import soot.Scene;
import soot.SootClass;
import soot.SootMethod;
import soot.Transform;
import soot.options.Options;

/**
 * Loads the apk in Soot and runs MyTransformer in the wjtp pack or, once the exception list has
 * matched a crash (StaticData.exception_id), the ExceptionAnalyzer handler of that crash.
 */
public class SootStaticAnalyzer {
	public void run(String apk_url) {
		G.reset();
		Options.v().set_src_prec(Options.src_prec_apk);
		Options.v().set_process_dir(Collections.singletonList(apk_url));
		Options.v().set_force_android_jar(StaticData.platformjar_url);
		Options.v().set_allow_phantom_refs(true);
		Options.v().set_whole_program(true);
		Options.v().set_output_dir(StaticData.sootOutput_url);
		// MyTransformer reads the call graph file, not Soot's
		Options.v().setPhaseOption("cg", "enabled:false");
		Scene.v().loadNecessaryClasses();
		if(!StaticData.exception_id.isEmpty()){
			try {
				analyzeException();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return;
		}
		PackManager.v().getPack("wjtp").add(new Transform("wjtp.myTransformer", new MyTransformer()));
		PackManager.v().runPacks();
	}

	/**
	 * Hands the app's classes to the handler that StaticData.identifier names; writes the failed
	 * report when it names none, or no class is the one the handler looks for. CursorIndex gets
	 * the body of the crashing method: causedMethod of the class that fullMethod names.
	 */
	private void analyzeException() throws IOException {
		ExceptionAnalyzer analyzer = new ExceptionAnalyzer();
		String target = StaticData.identifier.equals("CursorIndex") ? StaticData.fullMethod.replaceAll("\\.[^.]*$", "") : StaticData.causedByLine_last;
		boolean found = false;
		for(SootClass sootClass : Scene.v().getApplicationClasses()){
			if(!sootClass.getName().contains(StaticData.package_name)){
				continue;
			}
			switch(StaticData.identifier){
			case "badtokenViewnotAttached":
				analyzer.badtokenViewnotAttached(StaticData.stackExceptionMsg, sootClass);
				break;
			case "runtimeLooper":
				analyzer.runtimeLooper(sootClass);
				break;
			case "fragmentnotattached":
				analyzer.fragmentnotattached(sootClass);
				break;
			case "calledfromwrongthread":
				analyzer.calledfromwrongthread(StaticData.stackExceptionMsg, sootClass);
				break;
			case "CursorIndex":
				for(SootMethod method : sootClass.getMethods()){
					if(!found && sootClass.getName().equals(target) && method.getName().equals(StaticData.causedMethod)){
						analyzer.CursorIndex(method.retrieveActiveBody().toString().split("\n"));
						found = true;
					}
				}
				continue;
			default:
				continue;
			}
			found = found || sootClass.getName().equals(target);
		}
		if(!found){
			analyzer.writeToFailedReport();
		}
	}
}
