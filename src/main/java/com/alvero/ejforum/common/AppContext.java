package com.alvero.ejforum.common;

import com.alvero.common.util.XMLUtils;

import java.io.File;

import org.w3c.dom.Element;

/**
 * Knows the web root of the forum and the configuration read from WEB-INF/conf/config.xml.
 */
public class AppContext {
	private static AppContext instance = null;

	private String realPath = null;
	private Element config = null;

	private AppContext() {
	}

	public static synchronized AppContext getInstance() {
		if (instance == null) {
			instance = new AppContext();
		}
		return instance;
	}

	/**
	 * Sets the web root, which gets a trailing separator, and loads its config.xml.
	 */
	public synchronized void init(String webRoot) throws Exception {
		if (!webRoot.endsWith("/") && !webRoot.endsWith(File.separator))
			webRoot += File.separator;
		config = XMLUtils.loadXMLFile(webRoot + "WEB-INF/conf/config.xml");
		realPath = webRoot;
	}

	public String getRealPath() {
		return realPath;
	}

	public Element getMiscConfig() {
		return XMLUtils.getSubElement(config, "misc");
	}

	public Element getDatabaseConfig() {
		return XMLUtils.getSubElement(config, "database");
	}
}
