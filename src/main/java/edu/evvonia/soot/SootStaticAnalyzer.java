package edu.evvonia.soot;

import edu.evvonia.url.StaticData;

import java.util.Collections;

import soot.G;
import soot.PackManager;
import soot.Scene;
import soot.Transform;
import soot.options.Options;

/**
 * Loads the apk in Soot and runs MyTransformer in the wjtp pack.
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
		PackManager.v().getPack("wjtp").add(new Transform("wjtp.myTransformer", new MyTransformer()));
		PackManager.v().runPacks();
	}
}
