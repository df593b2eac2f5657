package org.lorvalix.internet.tags;

public class TagUtils {

	/**
	 * Literal placeholder text; the square brackets are part of the value.
	 */
	public static final String _FileVersionSuffix = "[FileVersionSuffix]"; 
	
	/**
	 * @fun get fileVersion suffix placeholder
	 * @return the file version suffix placeholder
	 */
	public static String getFileVersionSuffix(){
		return _FileVersionSuffix;
	}
	 
}
