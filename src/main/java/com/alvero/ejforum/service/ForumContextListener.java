package com.alvero.ejforum.service;

import com.alvero.ejforum.common.AppContext;
import com.alvero.ejforum.common.ForumSetting;
import com.alvero.ejforum.data.TopicISO;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

/**
 * Starts the forum with the web application: its web root and config.xml, the settings, and the
 * topic index, which is built at the first start.
 */
public class ForumContextListener implements ServletContextListener {

	public void contextInitialized(ServletContextEvent event) {
		try {
			AppContext.getInstance().init(event.getServletContext().getRealPath("/"));
			ForumSetting.getInstance().loadForumSetting();
			TopicISO.getInstance().init();
		} catch (Exception e) {
			throw new IllegalStateException("The forum could not start", e);
		}
	}

	public void contextDestroyed(ServletContextEvent event) {
		TopicISO.getInstance().destroy();
	}
}
