package edu.evvonia;

import edu.evvonia.url.StaticData;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.tools.ToolProvider;

import pxb.android.axml.AxmlWriter;
import pxb.android.axml.NodeVisitor;
import soot.G;
import soot.PackManager;
import soot.Scene;
import soot.options.Options;

/**
 * Test fixture: the platform stand-in and the exception list under the tests' user.home, the
 * Android app of the test resources' app/ folder built into apks, call-graph files and reports.
 */
public class TestApk {
	public static final String home = System.getProperty("user.home");
	static final File dir = new File("target/fixture");
	static File dex;

	/** Writes target/fixture/<name>.apk: the app's classes.dex and a manifest with this package. */
	public static String apk(String name, String pkg) throws Exception {
		if (!new File(StaticData.platformjar_url).exists()) {
			Process p = new ProcessBuilder("bash", "stubs/android-platform.sh", StaticData.config_dir).inheritIO().start();
			if (p.waitFor() != 0) {
				throw new IllegalStateException("stubs/android-platform.sh failed");
			}
		}
		config();
		if (dex == null) {
			dex = buildDex();
		}
		AxmlWriter manifest = new AxmlWriter();
		manifest.child(null, "manifest").attr(null, "package", -1, NodeVisitor.TYPE_STRING, pkg);
		File apk = new File(dir, name + ".apk");
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
			zip.putNextEntry(new ZipEntry("AndroidManifest.xml"));
			zip.write(manifest.toByteArray());
			zip.putNextEntry(new ZipEntry("classes.dex"));
			zip.write(Files.readAllBytes(dex.toPath()));
		}
		return apk.getPath();
	}

	/** Copies the repository's exception list into the config folder under user.home. */
	public static void config() throws Exception {
		Files.createDirectories(Paths.get(StaticData.config_dir));
		Files.copy(Paths.get("AndroidCrash_config/AndroidException.xml"), Paths.get(StaticData.exceptionList_url), StandardCopyOption.REPLACE_EXISTING);
	}

	/** Compiles the app against the platform jar and turns its classes into classes.dex with Soot. */
	static File buildDex() throws Exception {
		File classes = new File(dir, "classes");
		classes.mkdirs();
		List<String> args = new ArrayList<>(List.of("--release", "8", "-cp", StaticData.platformjar_url, "-d", classes.getPath()));
		try (var sources = Files.walk(Paths.get("src/test/resources/app"))) {
			args.addAll(sources.filter(f -> f.toString().endsWith(".java")).map(Path::toString).collect(Collectors.toList()));
		}
		if (ToolProvider.getSystemJavaCompiler().run(null, null, null, args.toArray(new String[0])) != 0) {
			throw new IllegalStateException("the fixture app does not compile");
		}
		G.reset();
		Options.v().set_src_prec(Options.src_prec_class);
		Options.v().set_process_dir(Collections.singletonList(classes.getPath()));
		Options.v().set_soot_classpath(StaticData.platformjar_url);
		Options.v().set_prepend_classpath(true);
		Options.v().set_allow_phantom_refs(true);
		Options.v().set_output_format(Options.output_format_dex);
		Options.v().set_output_dir(dir.getPath());
		Scene.v().loadNecessaryClasses();
		PackManager.v().runPacks();
		PackManager.v().writeOutput();
		return new File(dir, "classes.dex");
	}

	/** Writes the call graph ~/CGs/<name>_cg.txt, one edge a line. */
	public static void cg(String name, String... edges) throws Exception {
		Path cg = Paths.get(home, "CGs", name + "_cg.txt");
		Files.createDirectories(cg.getParent());
		Files.write(cg, List.of(edges));
	}

	/** Writes target/fixture/<name>.txt and returns its path. */
	public static String file(String name, String text) throws Exception {
		return Files.writeString(Paths.get(dir.getPath(), name + ".txt"), text).toString();
	}

	public static String report(String result_folder, String name) throws Exception {
		return Files.readString(Paths.get(result_folder, name + "_report.txt"));
	}
}
