/*
 * Holds the global mutable state shared by the tool. It has API signature lists, per-run values
 * set from arguments and parsing, NAME=value environment strings, and fixed config and output
 * paths under the user's home folder. All fields are public statics with no synchronization, so a
 * value set by one stage, such as CrashTester.main, is what later stages read. The path constants
 * and environment strings are computed once at class load from system properties.
 */
package edu.evvonia.url;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class StaticData {

	/**
	 * Signatures come in two spellings, "class method()" and "class: returnType method()"; show
	 * and dismiss of the support AlertDialog appear in both.
	 */
	public static String[] dialogAPIs={"android.app.AlertDialog show()","android.app.AlertDialog dismiss()","android.support.v7.app.AlertDialog show()","android.support.v7.app.AlertDialog dismiss()","android.app.ProgressDialog: void dismiss()","android.app.ProgressDialog: void show()","android.app.Dialog: void show()","android.app.Dialog: void dismiss()",
	"android.support.v7.app.AlertDialog: void show()","android.support.v7.app.AlertDialog: void dismiss()","android.support.v4.app.FragmentTransaction: int commit()"};
	
	
	public static String[] getString={"java.lang.String getString(int)", "android.content.res.Resources getResources()"};
	
	/**
	 * Bare method names with no class part, unlike the lists above.
	 */
	public static String[] activityCheckingAPIs={"isFinishing()","isAdded()"};
	
	public static String[] looperAPIs = {"android.os.Looper: void prepare()"};
	
	public static String[] looperWrongAPIs = {"android.widget.Toast: void show()","android.app.AlertDialog create","android.support.v7.app.AlertDialog create","java.lang.Object getSystemService(java.lang.String)"};
	
	public static String[] updateUiApis = {"notifyDataSetChanged()","android.widget.TextView: void draw(android.graphics.Canvas)","android.support.v7.widget.Toolbar: void setTitle(java.lang.CharSequence)","android.widget.Toolbar: void setTitle(java.lang.CharSequence)"};
	
	public static String report="";
	public static String androidCrash_folder="";
	
	public static String apk_name = ""; //1.myapplication.apk
	public static String apk_url=""; 	//path of the apk file
	public static String sootOutput_url="";
	public static String apk_name_sha="";
	
	public static String stackTrace_url="";
	
	public static String stackExceptionMsg="";
	public static String causedByBody = "";
	public static String package_name = "";
	public static String causedByLine = "";
	public static String causedByNum = "";
	public static String causedByLine_front = "";
	/**
	 * Holds one string per entry; it is an ArrayList, so duplicates and insertion order are kept.
	 */
	public static ArrayList<String> casuedByLines_packageName = new ArrayList<String> ();
	public static String causedByLine_last = "" ;
	
    public static String causedMethod ="";   	//com.steadfastinnovation.android.projectpapyrus.application.ProjectPapyrus: android.content.res.AssetManager getAssets()
    public static String fullMethod ="";		//Application: $
    
    
	public static String exception_id = ""; //java.lang.IndexOutOfBoundsException?
	public static String identifier = "";
	public static String category = "";
	public static ArrayList<String> message = new ArrayList<String>();
	public static String description = "";
	public static ArrayList<String> solution = new ArrayList<String>();

	//Java related
	public static Properties props = System.getProperties();
	/**
	 * The running JVM's java.version is appended to a fixed folder prefix; the same value is
	 * reused in PATH and CLASSPATH below.
	 */
	static String JAVA_HOME="JAVA_HOME=/usr/lib/jvm/jdk"+props.getProperty("java.version");
	static String PATH="/usr/local/sbin:/usr/local/bin:/usr/sbin:/usr/bin:/sbin:/bin:/usr/games:/usr/local/games:/usr/lib/jvm/jdk"
	+props.getProperty("java.version")+"/bin:/bin:/bin:";
	static String CLASSPATH=".:/usr/lib/jvm/jdk"+props.getProperty("java.version")+"/lib/dt.jar"
	+ ":/usr/lib/jvm/jdk"+props.getProperty("java.version")+"/lib/tools.jar"+":/usr/lib/jvm/jdk"
	+props.getProperty("java.version")+"/lib"
	+":/usr/lib/jvm/jdk"+props.getProperty("java.version")+"/jre/lib/rt.jar";
	// JAVA_HOME already carries its "JAVA_HOME=" prefix
	public static final String[] environment=new String[]{JAVA_HOME,"PATH="+PATH,
"CLASSPATH="+CLASSPATH};
	public static String targetApk = "";
	
	//folder, file paths
	public final static String environment_dir=props.getProperty("user.home")+"/Results/";
	public final static String xml_dir=environment_dir+"/androidCrash_manifest/";
	public final static String sootOutput_dir=environment_dir+"/androidCrash_sootOutput/";
	public final static String report_dir=environment_dir+"/androidCrash_report/";
	public final static String report_url = report_dir + "androidCrash_report.txt";
	public final static String config_dir =props.getProperty("user.home")+"/Desktop/AndroidCrash_config/";
	public final static String exceptionList_url = config_dir + "AndroidException.xml";
	public final static String platform_dir = config_dir + "libs/android-platforms";
	/**
	 * Always points at the android-22 platform jar inside platform_dir.
	 */
	public final static String platformjar_url = platform_dir+"/android-22/android.jar";
	public final static String sourcesAndSinks_url=config_dir+"sourcesAndSinks.txt";
	public final static String callGraphReport_dir=environment_dir+"/androidCrash_callgraph/";
	
	/**
	 * Cleared by CrashTester.main at the start of each apk run, so its entries belong to a single
	 * app.
	 */
	public static Map<String, String> source_target = new HashMap<String, String> ();  //public methods
    public static Map<String, String> executor_edge = new HashMap<String, String> ();
    /**
     * Maps each key to a set, so repeated values under one key are stored once.
     */
    public static Map<String, Set<String>> result = new HashMap<String, Set<String>> ();
    
    /**
     * Set from the second command-line argument; the report name and the soot output folder are
     * built beneath it.
     */
    public static String result_folder = "";

	
}
