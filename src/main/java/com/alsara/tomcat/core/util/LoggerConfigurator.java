/*
 * Builds a log4j XML configuration as a string according to logMode, parses it with JAXP, and
 * hands the root element to DOMConfigurator. In DEBUG_MODE a console appender shows INFO through
 * ERROR. In VERBOSE_MODE a daily rolling verbose file takes every level. In every mode a daily
 * rolling error file receives only ERROR. Any other mode value, such as ServerParam.RUN_MODE, gets
 * the error file alone. Parse or builder failures propagate to the caller, which
 * ServerParam.initRootLogger ignores.
 */
package com.alsara.tomcat.core.util;

import com.alsara.tomcat.ServerParam;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.xml.DOMConfigurator;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class LoggerConfigurator {

	public static void configureRootLog(int logMode, String verboseLogPath, String errorLogPath) throws Exception{
		//for windows 
		verboseLogPath = verboseLogPath.replace('\\', '/');
		errorLogPath = errorLogPath.replace('\\', '/');
		
		//Build the log4j XML configuration
		DocumentBuilderFactory factory = 
			DocumentBuilderFactory.newInstance();
		DocumentBuilder builder = factory.newDocumentBuilder();
		
		StringBuffer xmlBuffer = new StringBuffer();
		xmlBuffer.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		xmlBuffer.append("<log4j:configuration xmlns:log4j=\"http://jakarta.apache.org/log4j/\">");
		
		//***************************** stdout ***************************** 
		if( logMode == ServerParam.DEBUG_MODE ){
			xmlBuffer.append("<appender name=\"stdout\" class=\"org.apache.log4j.ConsoleAppender\">");
			xmlBuffer.append("<layout class=\"org.apache.log4j.PatternLayout\">");
			// Lines show the date, a 12-hour time with milliseconds, AM/PM and the time zone, then
			// the level left-aligned in five columns, then the message.
			xmlBuffer.append("<param name=\"ConversionPattern\" value=\"%d{yyyy-MM-dd hh:mm:ss,SSS a z} %-5p - %m%n\"/>");
			xmlBuffer.append("</layout>");
			
			// With LevelMin INFO and LevelMax ERROR, DEBUG and TRACE are kept off the console, and
			// so is FATAL, which lies above the maximum.
			xmlBuffer.append("<filter class=\"org.apache.log4j.varia.LevelRangeFilter\">");
			xmlBuffer.append("<param name=\"LevelMin\" value=\"INFO\"/>");
			xmlBuffer.append("<param name=\"LevelMax\" value=\"ERROR\"/>");
			xmlBuffer.append("</filter>");
				
			xmlBuffer.append("</appender>");
		}
				
		//***************************** Verbose ***************************** 
		if( logMode == ServerParam.VERBOSE_MODE ){
			xmlBuffer.append("<appender name=\"Verbose\" class=\"org.apache.log4j.DailyRollingFileAppender\">");
			xmlBuffer.append("<layout class=\"org.apache.log4j.PatternLayout\">");
			xmlBuffer.append("<param name=\"ConversionPattern\" value=\"%d{yyyy-MM-dd hh:mm:ss,SSS a z} %-5p - %m%n\"/>");
			xmlBuffer.append("</layout>");
			xmlBuffer.append("<param name=\"File\" value=\""+verboseLogPath+"\"/>");
			// Rolls the file daily. The rolled copy gets a "." plus year-month-day suffix, with
			// the day of month not zero-padded.
			xmlBuffer.append("<param name=\"DatePattern\" value=\"'.'yyyy-MM-d\"/>");
			xmlBuffer.append("</appender>");
		}
			
		//***************************** Error *****************************
		xmlBuffer.append("<appender name=\"AError\" class=\"org.apache.log4j.DailyRollingFileAppender\">");
		xmlBuffer.append("<layout class=\"org.apache.log4j.PatternLayout\">");
		xmlBuffer.append("<param name=\"ConversionPattern\" value=\"%d{yyyy-MM-dd hh:mm:ss,SSS a z} %-5p - %m%n\"/>");
		xmlBuffer.append("</layout>");
		
		xmlBuffer.append("<param name=\"File\" value=\""+errorLogPath+"\"/>");
		xmlBuffer.append("<param name=\"DatePattern\" value=\"'.'yyyy-MM-d\"/>");
		
		xmlBuffer.append("<filter class=\"org.apache.log4j.varia.LevelRangeFilter\">");
		// Min and max are both ERROR, so only ERROR events reach this file; even FATAL is
		// excluded.
		xmlBuffer.append("<param name=\"LevelMin\" value=\"ERROR\"/>");
		xmlBuffer.append("<param name=\"LevelMax\" value=\"ERROR\"/>");
		xmlBuffer.append("</filter>");
		
		xmlBuffer.append("</appender>");


		//***************************** ROOT ***************************** 
		xmlBuffer.append("<root>");
		// Root priority ALL passes every level, leaving all filtering to the appenders' own
		// filters. The Verbose appender has no filter and so records everything.
		xmlBuffer.append("<priority value=\"ALL\"/>");
		if( logMode == ServerParam.DEBUG_MODE ){
			xmlBuffer.append("<appender-ref ref=\"stdout\"/>");
		}
		if( logMode == ServerParam.VERBOSE_MODE ){
			xmlBuffer.append("<appender-ref ref=\"Verbose\"/>");
		}
		xmlBuffer.append("<appender-ref ref=\"AError\"/>");
		xmlBuffer.append("</root>");
		xmlBuffer.append("</log4j:configuration>");
		
		// The string is parsed into a DOM because DOMConfigurator.configure takes an Element.
		InputStream inputStream = new ByteArrayInputStream( xmlBuffer.toString().getBytes() );
		
		Document doc = builder.parse(inputStream); 
		Element e = doc.getDocumentElement();
		DOMConfigurator.configure(e);
	}
}
