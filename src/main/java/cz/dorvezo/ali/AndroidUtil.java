package cz.dorvezo.ali;

import cz.dorvezo.ali.xml.Tree;

public class AndroidUtil {

	/**
	 * One-time setup of the library for the process: prepares the XML parser used by Tree.
	 */
	public static void initAli() {
		Tree.init();
	}
}
