/*
 * Holds a constant flag that marks this build as a release build.
 */
package se.valranor.nenamark2;

public class AppConfig
{
	public static final boolean RELEASE = true;
}
