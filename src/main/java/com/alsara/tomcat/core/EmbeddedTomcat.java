package com.alsara.tomcat.core;

import com.alsara.tomcat.ServerParam;

import java.io.File;

import org.apache.catalina.connector.Connector;
import org.apache.catalina.startup.Tomcat;

/**
 * The embedded Tomcat that serves the web root, static files and JSP pages, as the root context.
 */
public class EmbeddedTomcat {
	private String path = "";
	
	public void setPath(String path) {
		this.path = path;
	}
	
	/**
	 * Starts Tomcat on ServerParam.host and ServerParam.port and returns once it serves. A
	 * connector that cannot bind, such as on a taken port, makes it throw.
	 */
	public void startTomcat() throws Exception {
		final Tomcat tomcat = new Tomcat();
		Connector connector = new Connector();
		connector.setPort(ServerParam.port);
		connector.setProperty("address", ServerParam.host);
		connector.setThrowOnFailure(true);
		tomcat.setConnector(connector);
		// A relative path is taken against the working directory.
		tomcat.addWebapp("", new File(path).getAbsolutePath());
		tomcat.start();
		
		// The connector's threads are daemon threads, so this one keeps the process serving.
		Thread awaitThread = new Thread(new Runnable() {
			public void run() {
				tomcat.getServer().await();
			}
		}, "Tomcat await");
		awaitThread.start();
	}
}
