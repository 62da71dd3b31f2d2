/*
 * Holds process-wide settings in static fields, filled by two calls that Server.startup makes in
 * order. initRootLogger makes sure a writable "logs" directory exists and configures log4j.
 * loadConfig then reads etc/server.xml into host, port and webPath. Both end the JVM with status 1
 * on fatal problems, so callers only continue with a usable configuration. All paths are relative
 * to the working directory.
 */
package com.alsara.tomcat;

import com.alsara.tomcat.core.util.LoggerConfigurator;
import com.alsara.tomcat.core.util.XmlTools;

import java.io.File;

import org.apache.log4j.Logger;
import org.jdom.Document;
import org.jdom.Element;

public class ServerParam {
//  Logger 
	private static final Logger logger = Logger.getLogger(ServerParam.class);
	
	public final static String ADMIN_LOG_PATH = "logs";
	public final static String SERVER_CONFIG_FILE = "server.xml";
	public final static String PATH_SEP = System
			.getProperty("file.separator");
	public final static String LINE_SEP = System
			.getProperty("line.separator");
	
	public final static String ERROR_LOG = "error.log";
	public final static String VERBOSE_LOG = "verbose.log";
	public final static String ETC_PATH = "etc";
	public final static int DEBUG_MODE = 0;
	public final static int VERBOSE_MODE = 1;
	public final static int RUN_MODE = 3;
	/**
	 * Fixed at DEBUG_MODE, so LoggerConfigurator sets up the console plus the error file. RUN_MODE
	 * matches neither of its branches and would leave only the error file.
	 */
	public final static int LOG_MODE = DEBUG_MODE;
	
	//server env
	public static String host = "";
	/**
	 * These defaults last only until loadConfig returns. That method either overwrites host, port
	 * and webPath or exits the JVM.
	 */
	public static int port = 8081;
	public static String indexFile = "index.url";
	public static String webPath = "";
	
	public static void initRootLogger(){
		//log path
		File fp = new File(ADMIN_LOG_PATH);
		if (fp.exists()){
			boolean canWrite = fp.canWrite();
			if (!canWrite){
				System.out.println("Fatal Error: Log path: "+ADMIN_LOG_PATH+" can't write");
				System.exit(1);
			}

		} else {
			if (!fp.mkdir()){
				System.out.println("Fatal Error: Data path: "+ADMIN_LOG_PATH+" can't create");
				System.exit(1);
			}
		}		
		
		
		// On Linux, for example, this gives "logs/error.log".
		String errorLogPath = ADMIN_LOG_PATH+PATH_SEP+ERROR_LOG;
		String verboseLogPath = ADMIN_LOG_PATH+PATH_SEP+VERBOSE_LOG;
		try{
			// Exceptions here are ignored, so startup goes on even if log4j could not be
			// configured.
			LoggerConfigurator.configureRootLog(LOG_MODE, verboseLogPath, errorLogPath);
		}catch(Exception e){
		}
	}
	
	public static void loadConfig(){
		try{
			String serverConfigPath = ETC_PATH+PATH_SEP+SERVER_CONFIG_FILE;
			File fp = new File(serverConfigPath);
			Document doc = XmlTools.file2Document(fp);
			Element rootElement = doc.getRootElement();
			// The file is expected to contain <Connection><Server ip=".." port=".."/></Connection>
			// and <Web-Path> under the root. Any missing element or attribute raises a
			// NullPointerException, which the catch below turns into an exit.
			Element connectionElement = rootElement.getChild("Connection");
			String host = connectionElement.getChild("Server").getAttribute("ip").getValue();
			if( host.equals("*") ){
				ServerParam.host = "0.0.0.0";
			} else {
				ServerParam.host = host;
			}
			// A port that is not a number throws NumberFormatException, which leads to the exit
			// below.
			port = Integer.parseInt(connectionElement.getChild("Server").getAttribute("port").getValue());
			
			Element webPathElement = rootElement.getChild("Web-Path");
			webPath = webPathElement.getText();
			// An empty Web-Path falls back to the absolute current directory.
			if( webPath.length()==0 ){
				webPath = new File("").getAbsolutePath();
			}
			
			
			File checkPath = new File( webPath );
			// webPath is never empty at this point, so the check comes down to requiring a
			// readable directory.
			if( (webPath.length()!=0)&&(!checkPath.canRead()||!checkPath.isDirectory())){
				throw new Exception("Web Path Error");
			}
		} catch( Exception ex ) {
			logger.error("Error to load config file:"+ex.getMessage());
			System.exit(1);
		}
	}
}
