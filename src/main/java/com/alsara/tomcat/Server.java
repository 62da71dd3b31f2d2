/*
 * Boots an embedded Tomcat and then tells the user where to reach it. startup runs the steps in a
 * fixed order: it sets up logging, loads the settings into ServerParam's static fields, points the
 * server at the web path, starts it, and prints a test URL. Logging comes first because loadConfig
 * reports its errors through log4j. On Windows, when a writable "firstrun" file exists,
 * printStartedInfo writes three Internet shortcut files holding the URL and then deletes that
 * file. Later starts therefore skip the shortcuts once the delete succeeds.
 */
package com.alsara.tomcat;

import com.alsara.tomcat.core.EmbeddedTomcat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.net.InetAddress;

public class Server {
	public static void main(String[] args) {
		Server server = new Server();
		// Run server
		server.startup();
	}
	
	/**
	 * Print started information.
	 */
	public void printStartedInfo(){
		try {
           System.out.println("123 Cam Show Tomcat Server has been Started!");
			String os = System.getProperty("os.name");
			// Compares the first three characters case-insensitively, so "Windows 10" matches. An
			// os.name shorter than three characters makes substring throw, and the outer catch
			// then skips all of the printing.
			boolean isWindowsServer = (os.substring(0, 3).equalsIgnoreCase("win"));
			
			String localHostAddress = "localhost";
			try {
				localHostAddress = InetAddress.getLocalHost().getHostAddress();
			} catch (Exception e) {
				localHostAddress = "localhost";
			}
			String hostStr ="";
			if( ServerParam.host.equals("0.0.0.0") ){
				hostStr = localHostAddress;
			} else {
				hostStr = ServerParam.host;
			}
			
			String url = isWindowsServer?"http://"+hostStr:"http://<your_server_ip_address>";
			if( ServerParam.port!=80 ){
				url += (":"+ServerParam.port);
			}
			
			// The shortcuts must be written before deleteFirstrunFile, because replaceURLAddress
			// returns early when "firstrun" is gone.
			if( isWindowsServer ){
				 replaceURLAddress( hostStr, url );
			}
			deleteFirstrunFile();
			
			System.out.println("You can open this url to test: " + url);
			if (!isWindowsServer) {
				System.out.println("Replace <your_server_ip_address> with the real one");
			}
		} catch (Exception ex) {

		}
	}
	/**
	 * Start server
	 */
	public void startup() {
		
		//init root logger first, so that we have the basic log ability
		ServerParam.initRootLogger();
		
		//load config file
		ServerParam.loadConfig();
		
		//Server core
		EmbeddedTomcat tomcat = new EmbeddedTomcat();
		//set the root path
		tomcat.setPath(ServerParam.webPath);
		
		try {
			// start embedded tomcat
			tomcat.startTomcat();
			// Runs only if startTomcat returned without throwing. Its own failures are swallowed
			// inside it.
			printStartedInfo();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void deleteFirstrunFile(){
		File firstrun = new File( "firstrun");
		if( !firstrun.exists() ){
			return;
		}
		if( !firstrun.canWrite() ){
			return;
		}
		// The result of delete is ignored. If the delete fails, the shortcuts are rewritten on the
		// next start.
		firstrun.delete();
	
	}
	
	private void replaceURLAddress(  String hostStr, String url){
		File firstrun = new File( "firstrun");
		if( !firstrun.exists() ){
			return;
		}
		if( !firstrun.canWrite() ){
			return;
		}
		try{
			String urlinfo = "[InternetShortcut]" ;
			urlinfo += ServerParam.LINE_SEP;
			urlinfo += "URL="+url;
			PrintWriter pw = new PrintWriter(new FileOutputStream("index.url", false));
			pw.println( urlinfo );
			pw.flush();
			pw.close();
			
			pw = new PrintWriter(new FileOutputStream("admin.url", false));
			pw.println( urlinfo+"/admin.jsp");
			pw.flush();
			pw.close();
			
			pw = new PrintWriter(new FileOutputStream("archive.url", false));
			pw.println( urlinfo+"/archive/index.html");
			pw.flush();
			pw.close();
			
		}catch(Exception ex){
			
		}
	}
}
