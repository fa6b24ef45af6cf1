package edu.evvonia.start;

import edu.evvonia.crashDetection.AnalyzeApk;
import edu.evvonia.parse.AXMLPrinter2;
import edu.evvonia.parse.CopyManifest;
import edu.evvonia.parse.GetPackageName;
import edu.evvonia.parse.ParseExceptionList;
import edu.evvonia.parse.ParseStackTrace;
import edu.evvonia.url.StaticData;
import edu.evvonia.util.ReNameToSHA256;
import edu.evvonia.util.Report;

import java.io.File;
import java.io.IOException;

/**
 * Entry point. args[0] is the target path and args[1] is the result folder. Missing either
 * argument throws ArrayIndexOutOfBoundsException before any work starts. The optional args[2] is
 * a crash stack-trace file: the crash is then explained in place of the background-thread analysis.
 */
public class CrashTester {
	
	/**
	 * Per-app folder built in main from xml_dir, the apk file name and the value from
	 * getSHA256ByFile, so two apps with the same file name but different content get different
	 * folders.
	 */
	static public String apk_xml_dir = ""; 
	static public String xml_url = "";
	static public String manifest_url = "";

	public static void main(String[] args) throws IOException, InterruptedException {
		
		CopyManifest copy = new CopyManifest();
		AXMLPrinter2 printer = new AXMLPrinter2();
		GetPackageName getPackageName = new GetPackageName();
		AnalyzeApk analyzer = new AnalyzeApk();
		ReNameToSHA256 rn = new ReNameToSHA256();
		Report report = new Report();
		
		long timer = 0;
		// Taken before any file work, so the reported time covers preparation as well as the
		// analysis.
		long startMili=System.currentTimeMillis();
		StaticData.targetApk = args[0];
		StaticData.result_folder = args[1];
		
		if(StaticData.targetApk.endsWith(".apk")){
			StaticData.source_target.clear();
			StaticData.apk_url = StaticData.targetApk;
			StaticData.apk_name_sha = rn.getSHA256ByFile(new File(StaticData.apk_url));
			StaticData.apk_name = new File(StaticData.targetApk.trim()).getName();
			System.out.println(StaticData.apk_name);
			// Removes a report file with the same name, so this run does not mix with an earlier
			// one; for "demo.apk", split("\\.apk")[0] gives "demo" and the file is
			// "demo_report.txt".
			if(new File(StaticData.result_folder+"/"+StaticData.apk_name.split("\\.apk")[0]+"_report.txt").exists()){
				new File(StaticData.result_folder+"/"+StaticData.apk_name.split("\\.apk")[0]+"_report.txt").delete();		
			}
			System.out.println("App url: "+StaticData.apk_url);
			System.out.println("App name: "+StaticData.apk_name);
			apk_xml_dir = StaticData.xml_dir+StaticData.apk_name+StaticData.apk_name_sha;
			File dir = new File(apk_xml_dir); 
			if(!dir.exists()){
				dir.mkdirs();
			}
		
			// The name is cut at its last dot, so "demo.apk" gives "demo_SootOuputput" inside the
			// result folder.
			StaticData.sootOutput_url = StaticData.result_folder+"/"+StaticData.apk_name.substring(0, StaticData.apk_name.lastIndexOf("."))+"_SootOuputput";
			File sootOutput = new File(StaticData.sootOutput_url);
			if(!sootOutput.exists()){
				sootOutput.mkdirs();
			}
			
			xml_url = apk_xml_dir+"/"+StaticData.apk_name+StaticData.apk_name_sha+".txt";
			File txt = new File(xml_url);
			// createNewFile returns false without error when the file already exists, so a rerun
			// reuses it.
			txt.createNewFile();
			manifest_url = apk_xml_dir+"/"+"AndroidManifest.xml";
			copy.copyManifest(StaticData.apk_url,apk_xml_dir);
			
			printer.decompile(apk_xml_dir,xml_url);
			getPackageName.getPackageName(xml_url);
			System.out.println("apk_name:"+StaticData.apk_name);
		}	
		// A third argument switches the run from the analyzer to stack-trace explanation;
		// ParseExceptionList receives the body that parseStackTrace returned.
		if(args.length > 2){
			StaticData.stackTrace_url = args[2];
			StaticData.causedByBody = new ParseStackTrace().parseStackTrace(StaticData.stackTrace_url);
			new ParseExceptionList().parseExceptionList(StaticData.causedByBody);
		}else{
			analyzer.startAnalysis(StaticData.apk_url);
		}
		long endMili=System.currentTimeMillis();
		timer = (endMili-startMili);
		// Integer division drops the remainder, so 2500 ms is reported as 2 seconds.
		report.writeToReport("Apk execution time: "+timer/1000+" Seconds.");
	}
	
	public static void deleteFile(String fileName){
        File file = new File(fileName);
        // Whether the path corresponding to the file exists
        if(file.isFile() && file.exists()){
            file.delete();
        }
    }
	
}
