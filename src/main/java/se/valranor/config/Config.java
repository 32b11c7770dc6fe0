package se.valranor.config;

/**
 * Plain mutable static, not final, so it can be switched at runtime.
 */
public class Config {
	
	/** Enable/disable detailed logging */
	public static boolean LOG = false;
}
