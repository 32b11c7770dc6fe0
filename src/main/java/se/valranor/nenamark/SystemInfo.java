/*
 * Gathers a device description into a caller-supplied JSON object: kernel, CPU and memory details
 * from /proc and sysfs, JVM heap figures, a fixed set of system properties, the display size and
 * the versions of a few other packages. collectInfo drives the whole pass, using the static file
 * readers, getProperty and finally checkInstalledApps. System properties are read by reflection on
 * a platform class that the constructor looks up once and keeps in systemPropClass. Both file
 * readers swallow I/O errors and return null, so an unreadable file leaves its key out or yields
 * -1.
 */
package se.valranor.nenamark;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.view.Display;
import android.view.WindowManager;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.valranor.utils.Utils;

public class SystemInfo
{
	/**
	 * Holds the platform properties class, or null when it could not be loaded; getProperty checks
	 * it before each lookup.
	 */
	private Class systemPropClass;
	
	public SystemInfo()
	{
        ClassLoader classLoader = SystemInfo.class.getClassLoader();
        try
        {
			// The class is loaded by name; any exception leaves the field null instead of failing
			// construction.
			systemPropClass = classLoader.loadClass("android.os.SystemProperties");        	
        }
        catch (Exception e)
        {
        }		
	}
	
    /**
     * Writes the keys model, kernel, cpu, mem, prop, display-size and installed, in that order. A
     * null value passed to JSONObject.put removes the key, so failed reads drop out of the result.
     */
    public void collectInfo(Context context, JSONObject json) throws JSONException
    {
        String[] properties =
        {
            "ro.board.platform",
            "ro.build.version.release",
            "ro.build.description",
            "ro.build.display.id",
            "ro.hardware",
            "ro.modversion",
            "ro.product.brand",
            "ro.product.model",
            "ro.product.name",
            "ro.product.device",
            "ro.product.board",
            "ro.product.manufacturer",
            "ro.product.version",
            "ro.rommanager.developerid",
            "ro.product.cpu.abi",
            "ro.product.cpu.abi2",
        };
    	
    	json.put("model", Build.MODEL);
    	
    	json.put("kernel", getFileContents("/proc/version"));
    	
    	JSONObject meminfo = new JSONObject();
    	JSONObject cpuinfo = new JSONObject();
        String mem_info = getFileContents("/proc/meminfo");
        if (mem_info!=null)
        {
	        for (String s: mem_info.split("\n"))
	        {
	        	// A line such as 'MemTotal:   2048 kB' splits into ['MemTotal', '2048 kB'], so the
	        	// unit stays in the stored string. Lines that do not split into exactly two parts
	        	// are ignored.
	        	String[] ss = s.split(":\\s+");
	        	if (ss.length==2)
	        	{
	        		if (ss[0].equals("MemTotal"))
	        			meminfo.put("total", ss[1]);
	        		else if (ss[0].equals("MemFree"))
	        			meminfo.put("free", ss[1]);
	        	}
	        }
        }
        
        Runtime runtime = Runtime.getRuntime();
        // Each BogoMIPS line appends one entry, so a file listing several cores yields several
        // values; the array is stored only when it is not empty.
        JSONArray bogomips = new JSONArray();
        String cpu_info = getFileContents("/proc/cpuinfo");
        if (cpu_info!=null)
        {
	        for (String s: cpu_info.split("\n"))
	        {
	        	// Splits either after a leading CPU word or around a colon with whitespace on both
	        	// sides. 'BogoMIPS : 38.40' gives two parts, while 'CPU revision : 2' gives
	        	// ['CPU', 'revision', '2'] and is stored as revision = 2.
	        	String[] ss = s.split("(?<=^CPU)\\s+|\\s+:\\s+");
	        	if (ss.length==2)
	        	{
	        		if (ss[0].equals("Processor"))
	        			cpuinfo.put("type", ss[1]);
	        		else if (ss[0].equals("BogoMIPS"))
	        			bogomips.put(ss[1]);
	        		else if (ss[0].equals("Features"))
	        			cpuinfo.put("features", ss[1]);
	        	}
	        	else if (ss.length==3)
	        	{
	        		if (ss[0].equals("CPU"))
	        			cpuinfo.put(ss[1], ss[2]);
	        	}
	        }
        }
       	if (bogomips.length()>0)
       		cpuinfo.put("bogomips", bogomips);
       	// The count comes from the JVM, not from /proc/cpuinfo, and every frequency and governor
       	// value is read from cpu0's cpufreq directory.
       	cpuinfo.put("count", runtime.availableProcessors());
       	// getCPUFrequency parses the first line as an int and gives -1 when the file can't be
       	// read, whereas getCPUInfo keeps the raw string.
       	cpuinfo.put("scaling_cur_freq", getCPUFrequency("scaling_cur_freq"));
       	cpuinfo.put("cpuinfo_min_freq", getCPUFrequency("cpuinfo_min_freq"));
       	cpuinfo.put("cpuinfo_max_freq", getCPUInfo("cpuinfo_max_freq"));
       	cpuinfo.put("governor", getCPUInfo("scaling_governor"));
    	json.put("cpu", cpuinfo);

        // These are this process's JVM heap figures in bytes; the kernel totals above keep their
        // own unit text.
        meminfo.put("vm-total", runtime.totalMemory());
        meminfo.put("vm-max", runtime.maxMemory());
        meminfo.put("vm-free", runtime.freeMemory());
    	json.put("mem", meminfo);

    	JSONObject props = new JSONObject();
    	for (String prop: properties)
    		props.put(prop, getProperty(prop));
       	json.put("prop", props);

    	json.put("display-size", SystemInfo.displaySizeString(context));
       	checkInstalledApps(context, json);
    }

    /**
     * Returns the default display's width and height separated by one space, e.g. '480 800'.
     */
    public static String displaySizeString(Context context)
    {
    	WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
    	Display d = wm.getDefaultDisplay();
    	return d.getWidth() + " " + d.getHeight();
    }

    public void checkInstalledApps(Context context, JSONObject info) throws JSONException
    {
    	PackageManager pm = context.getPackageManager();
       	checkApp(pm, info, "se.valranor.nenamark1");
    	checkApp(pm, info, "se.valranor.nenamark2");
    	checkApp(pm, info, "se.valranor.nenamark3");
    	checkApp(pm, info, "eu.chainfire.cf3d");
    	checkApp(pm, info, "eu.chainfire.cf3d.pro");
    }
    
    /**
     * Adds {packageName: versionName} when the package is installed and has a version name; a
     * missing package is caught and skipped. installed is written back on every call, so the key
     * exists even when no package matches.
     */
    private void checkApp(PackageManager pm, JSONObject info, String packageName) throws JSONException
    {
	   	// append to the list built by earlier calls
	   	JSONArray inst = info.optJSONArray("installed");
	   	if (inst==null)
	   		inst = new JSONArray();
	   	try
	   	{
	   		PackageInfo pi = pm.getPackageInfo(packageName, 0);
	   		if (pi.versionName!=null)
	   			inst.put(new JSONObject().put(packageName, pi.versionName));
	   	}
	   	catch (PackageManager.NameNotFoundException nnfe)
	   	{
	   	}

    	info.put("installed", inst);
    }
    
    public String getProperty(String property)
    {
    	if (systemPropClass==null)
    		return null;
    	
    	try
        {
    		// Looks up the static get(String) method on each call and invokes it with a null
    		// receiver; any reflection failure yields null.
    		Method get = systemPropClass.getMethod("get", String.class);
    		return (String)get.invoke(null, property);
        }
        catch (Exception e)
        {
        }
    	
    	return null;
    }    
    
    public static int getCPUFrequency(String select)
    {
    	String str = getFileLine("/sys/devices/system/cpu/cpu0/cpufreq/" + select);
    	return (str!=null ? Integer.parseInt(str) : -1);
    }

    public static String getCPUInfo(String select)
    {
    	return getFileLine("/sys/devices/system/cpu/cpu0/cpufreq/" + select);    	
    }
    
    /**
     * Returns the whole file as read by Utils.readAll, or null if opening or reading throws an
     * IOException.
     */
    public static String getFileContents(String path)
    {
        String result = null;
        
        try
        {
            InputStream is = new FileInputStream(path);
            result = Utils.readAll(is);
            is.close();
        }
        catch (IOException e)
        {
        }
        
        return result;
    }
	
    public static String getFileLine(String path)    
    {
        String result = null;
        
        try
        {
            InputStream is = new FileInputStream(path);
            // Only the first line is returned, without its terminator; an empty file or an I/O
            // error gives null.
            BufferedReader r = new BufferedReader(new InputStreamReader(is), 512);
            result = r.readLine();
            r.close();
        }
        catch (IOException e)
        {
        }
        
        return result;
    }
}
