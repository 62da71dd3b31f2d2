/*
 * Static helpers that move XML between JDOM documents and strings, byte arrays, files, URLs and
 * ByteBuffers, plus two small string and time utilities. Every parse goes through getSAXBuilder,
 * whose non-validating builder resolves external entities to empty input and is kept in the
 * context of a ContextThread for reuse by that thread. file2Document may rewrite the file on disk:
 * it strips a leading UTF-8 BOM, and on failure falls back to fileRemoveComment2Document, which
 * cuts comment blocks textually, reparses through byte2Document and saves the result with
 * document2File. The ByteBuffer writers all use compact output with expanded empty elements, can
 * append one zero byte, and rewind so reading starts at position 0.
 */
package com.alsara.tomcat.core.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.filter.ContentFilter;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public class XmlTools {
	private static final Logger logger = Logger.getLogger(XmlTools.class);
	
	/**
	 * Matches only comment nodes; removeComment uses it to drop comments from one element's direct
	 * content.
	 */
	private final static ContentFilter contentFilter = new ContentFilter(ContentFilter.COMMENT);
	
	/**
	 * Resolves every external entity to empty content so no external resource is loaded while parsing.
	 */
	private static final EntityResolver noExternalEntityResolver = new EntityResolver() {
		public InputSource resolveEntity(String publicId, String systemId) {
			return new InputSource(new StringReader(""));
		}
	};
	
	/**
	 * The builder is created with validation off and the Crimson reader class; the same
	 * no-external-entity resolver is set on both paths.
	 */
	public static SAXBuilder getSAXBuilder() throws IllegalAccessException{
		SAXBuilder builder = null;
		Thread currentThread = Thread.currentThread();
		if(currentThread instanceof ContextThread){
			ContextThread currentContextThread = (ContextThread)currentThread;
			
	    	// A builder stored earlier under the key saxbuilder is reused, so a ContextThread
	    	// normally creates at most one builder; other threads get a new builder per call.
	    	builder = (SAXBuilder)currentContextThread.getContext("saxbuilder");
	    	if(builder == null){
	    		builder = new SAXBuilder("org.apache.crimson.parser.XMLReaderImpl", false);
	    		builder.setEntityResolver(noExternalEntityResolver);
	    		currentContextThread.addContext("saxbuilder", builder);
	    	}
		} else {
    		builder = new SAXBuilder("org.apache.crimson.parser.XMLReaderImpl", false);
    		builder.setEntityResolver(noExternalEntityResolver);
		}
		
		return builder;
	}
    /**
     * String to XML Document
     * @param xmlStr
     * @return the document, or null on error
     */
    public static Document string2Document(String xmlStr){
        // Any failure, including malformed XML or a null string rejected by StringReader, is
        // logged and turned into a null return, so callers must check for null.
        try {
            return getSAXBuilder().build(new StringReader(xmlStr));
        } catch (Exception ex) {
        	logger.error("string to document error: " + ex);
            return null;
        }
    }

    /**
     * Byte Array to XML Document
     * @param buf
     * @return the document, or null on error
     */
    public static Document byte2Document(byte[] buf) {
        ByteArrayInputStream bais = new ByteArrayInputStream(buf);
        try {
            Document xmlDoc = getSAXBuilder().build(bais);
            bais.close();
            return xmlDoc;
        } catch (Exception ex) {
        	logger.error("byte to document error: " + ex);
            return null;
        }
    }
    
    /**
     * Document to String
     * @param xmlDoc xmlDoc
     * @return String
     */
    public static String document2String(Document xmlDoc) {
    	ByteBuffer buf = document2ByteBuffer(xmlDoc, false);
    	String xmlSTR = "";
    	try {
			// The bytes come from XMLOutputter with its default UTF-8 encoding, so they are
			// decoded as UTF-8; the platform-charset fallback is only reached if UTF-8 is
			// unsupported.
			xmlSTR = new String(buf.array(), "UTF-8");
		} catch (UnsupportedEncodingException ex) {
			xmlSTR = new String(buf.array());
		}
        return xmlSTR;
    }
    
    /**
     * Document to XML File
     * @param xmlDoc xmlDoc
     * @param filename filename
     * @return boolean true if the file was written
     */
    public static boolean document2File(Document xmlDoc, String filename) {
    	try{
        	
            // Pretty printing with expanded empty elements writes an empty element as an open and
            // close tag pair, with the platform line separator between lines.
            Format f = Format.getPrettyFormat();
            f.setExpandEmptyElements(true);
            f.setLineSeparator(System.getProperty("line.separator"));
            XMLOutputter outputter = new XMLOutputter(f);
            
            // The stream is closed before true is returned; an open or write failure is logged and
            // reported as false.
            try (FileOutputStream fos = new FileOutputStream(filename)) {
                outputter.output(xmlDoc, fos);
            }
            
            return true;
    	}catch(Exception ex){
    		logger.error("Error to write xml file " + filename + " -- " + ex);
    		return false;
    	}
    }
    /**
     * 文件转成Document
     * 如文件以UTF-8 BOM开头，先去掉BOM并写回文件
     * 解析失败时尝试删除注释后再解析，仍失败则抛出原异常
     * @param fp
     * @return
     */
    public static Document file2Document(File fp) throws Exception {
    	Document xmlDoc = null;
    	try(FileInputStream in = new FileInputStream(fp)){
    		// The file length is taken before reading and sizes the buffer for the bytes after the
    		// BOM.
    		int len = (int)fp.length();
	    	
	    	int flen = 3; 
	    	byte[] tmp = new byte[flen];
	    	// A file shorter than three bytes leaves trailing zeros in tmp, so it cannot match the
	    	// BOM and takes the plain parse branch.
	    	in.read(tmp);
	    	
	    	byte[] header = new byte[flen];
	    	header[0] = (byte) 0xEF;
	    	header[1] = (byte) 0xBB;
	    	header[2] = (byte) 0xBF;
	    	
	    	// The first three bytes are compared with the UTF-8 byte order mark.
	    	if(new String(tmp).equals(new String(header))){
	    		byte[] buf = new byte[len - flen];
	    		in.read(buf);
	    		
	    		in.close();
	    		
	    		String filename = fp.getPath();
	    		// Opening with append false truncates the file, so the original is replaced on
	    		// disk by its content without the BOM before it is parsed.
	    		try(OutputStream out = new FileOutputStream(filename, false)){
					out.write(buf);
					out.close();
	    		}
	    		
	    		File newfp = new File(filename);
	    		xmlDoc = getSAXBuilder().build(newfp);
	    	}else{
	    		in.close();
	    		
	    		xmlDoc = getSAXBuilder().build(fp);
	    	}
    	}catch(Exception ex){
    		// Any failure in either branch, I/O or parse, triggers the comment-stripping retry;
    		// only if that also yields null is the first exception rethrown.
    		xmlDoc = fileRemoveComment2Document(fp);
    		if(xmlDoc == null){
    			throw ex;
    		}
    	}
    	return xmlDoc;
    }
    
	public static ByteBuffer document2ByteBuffer(Document xmlDoc, boolean isAddEnd) {
        try {
        	ByteArrayOutputStream bao = new ByteArrayOutputStream();
            Format f = Format.getCompactFormat();
            f.setExpandEmptyElements(true);
            f.setLineSeparator("");
            XMLOutputter outputter = new XMLOutputter(f);
            // The whole document is written, so the XML declaration is included, unlike the
            // overload below, which writes only the root element.
            outputter.output(xmlDoc, bao);
            
            byte[] b = bao.toByteArray();
            
            ByteBuffer buf = null;
            // With isAddEnd the buffer is one byte longer and ends with a zero terminator, e.g. 20
            // bytes of XML give a 21-byte buffer whose last byte is 0.
            if(isAddEnd){
            	buf = ByteBuffer.allocate(b.length + 1);
            	buf.put(b);
                buf.put((byte)0);
            }else{
            	buf = ByteBuffer.allocate(b.length);
            	buf.put(b);
            }
            // Rewinding sets the position back to 0 while the limit stays at capacity, so a reader
            // sees the full content.
            buf.rewind();
            
            return buf;
        } catch (Exception ex) {
        	logger.error("doucment to ByteBuffer error: " + ex);
            return null;
        }
    }
	
	/**
	 * Same serialization as document2ByteBuffer but for one element, so no XML declaration is
	 * written.
	 */
	public static ByteBuffer element2ByteBuffer(Element e, boolean isAddEnd) {
        try {
        	ByteArrayOutputStream bao = new ByteArrayOutputStream();
            Format f = Format.getCompactFormat();
            f.setExpandEmptyElements(true);
            f.setLineSeparator("");
            XMLOutputter outputter = new XMLOutputter(f);
            outputter.output(e, bao);
            
            byte[] b = bao.toByteArray();
            
            ByteBuffer buf = null;
            if(isAddEnd){
            	buf = ByteBuffer.allocate(b.length + 1);
            	buf.put(b);
                buf.put((byte)0);
            }else{
            	buf = ByteBuffer.allocate(b.length);
            	buf.put(b);
            }
            buf.rewind();
            
            return buf;
        } catch (Exception ex) {
        	logger.error("element to ByteBuffer error: " + ex);
            return null;
        }
    }
	
	public static String getTimeStr(long time) {
        // hh is the 12-hour field, so the a marker supplies AM or PM; formatting uses the default
        // time zone and locale.
        SimpleDateFormat output_df = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss a");
        Date d = new Date(time);
        return output_df.format(d);
    }
	
	/**
	 * Case-insensitive exact match of str against comma-separated items with no trimming: "a, b"
	 * does not contain "b" because the second item is " b", and an empty liststr matches only an
	 * empty str.
	 */
	public static boolean getInList(String liststr, String str){
    	String newstr = str.toUpperCase();
    	String[] lists = liststr.split(",");
    	boolean find = false;
    	for(int i = 0; i < lists.length; i++){
    		if(lists[i].toUpperCase().equals(newstr)){
    			find = true;
    			break;
    		}
    	}
    	
    	return find;
    }

	/**
	 * 遞歸刪除XML 註釋
	 * @param element
	 */
	public static Element removeComment(Element element) {
		// Only comments directly inside this element are removed; the element is changed in place
		// and returned for chaining.
		element.removeContent(contentFilter); // 刪除當前層註釋
		
		// getChildren yields element children only, so the recursion reaches every nested element
		// and strips its comments too.
		List<Element> children = element.getChildren();
		Iterator<Element> it = children.iterator();
		while (it.hasNext()) {
			Element e = it.next();
			removeComment(e);
		}
		
		return element;
	}
	
    public static Document url2Document(String urlstr) throws Exception {
    	// A malformed string throws MalformedURLException to the caller instead of being caught.
    	URL url = new URL(urlstr);
    	return url2Document(url);
    }

	public static Document url2Document(URL url)
			throws Exception {
    	return getSAXBuilder().build(url);
    }

    public static Document fileRemoveComment2Document(File file) {
        Document xmlDoc = null;
        try {
        	// ISO-8859-1 maps each byte to one char, so the bytes keep the file's own encoding.
        	String strContent = new String(Files.readAllBytes(file.toPath()), "ISO-8859-1");
        	if(strContent.length() > 0){
        		int startTag = 0;
        		int endTag = 0;
        		
        		// Each pass cuts from the first "<!--" through the first "-->" after it, e.g.
        		// "a<!--x-->b" gives startTag 1 and endTag 6, keeping "a" and the text from index
        		// 9, "b", so "ab"; an unterminated "<!--" ends the loop and stays in place.
        		do{
        			startTag = strContent.indexOf("<!--");
        			endTag = strContent.indexOf("-->", startTag);
        			
        			if(startTag > -1 && endTag > -1){
        				String block1 = strContent.substring(0, startTag);
        				String block2 = strContent.substring(endTag + 3);
        				
        				strContent = block1 + block2;
        			}
        			
        		} while (startTag > -1 && endTag > -1);
        		
        		// Encoding back with ISO-8859-1 restores the original bytes, so the parser still
        		// reads the file's own encoding declaration.
        		xmlDoc = byte2Document(strContent.getBytes("ISO-8859-1"));
        		if(xmlDoc != null){
                	// On success the file is overwritten with the stripped document in pretty
                	// format; a write failure is only logged by document2File and the document is
                	// still returned.
                	document2File(xmlDoc, file.getAbsolutePath());
                }
        		
        		return xmlDoc;
        	}
        } catch (Exception ex) {
        	logger.error("file remove comment to document error: " + ex);
        	xmlDoc = null;
		}
        
        return xmlDoc;
    }
    
    /**
     * 在输出内容的最后tailLength个字节之前插入shareBytes
     * @param xmlDoc
     * @param shareBytes
     * @param tailLength
     * @param isAddEnd
     * @return
     */
    public static ByteBuffer document2ByteBuffer(Document xmlDoc, byte[] shareBytes, int tailLength, boolean isAddEnd) {
        try {
        	ByteArrayOutputStream bao = new ByteArrayOutputStream();
            Format f = Format.getCompactFormat();
            f.setExpandEmptyElements(true);
            f.setLineSeparator("");
            XMLOutputter outputter = new XMLOutputter(f);
            // Only the root element is written, so there is no XML declaration and nothing outside
            // the root is written.
            outputter.output(xmlDoc.getRootElement(), bao);
            
            byte[] b = bao.toByteArray();
            
            int shareBytesLength = shareBytes.length;
            int bLength = b.length;
            // shareBytes go in before the last tailLength bytes, e.g. a 14-byte output ending in
            // "</r>" with tailLength 4 gives offset 10, placing them just before the closing root
            // tag; a tailLength above the output length makes offset negative, the put throws, and
            // null is returned.
            int offset = bLength - tailLength;
            
            ByteBuffer buf = null;
            if(isAddEnd){
            	buf = ByteBuffer.allocate(bLength + shareBytesLength + 1);
            	
            	buf.put(b, 0, offset);
            	buf.put(shareBytes);
            	buf.put(b, offset, tailLength);
                buf.put((byte)0);
            }else{
            	buf = ByteBuffer.allocate(bLength + shareBytesLength);
            	
            	buf.put(b, 0, offset);
            	buf.put(shareBytes);
            	buf.put(b, offset, tailLength);
            }
            buf.rewind();
            
            return buf;
        } catch (Exception ex) {
        	logger.error("doucment to ByteBuffer error: " + ex);
            return null;
        }
    }
	
	public static ByteBuffer json2ByteBuffer(String json, boolean isAddEnd) {
		try {
        	// getBytes() encodes with the platform default charset, not the UTF-8 used by the XML
        	// writers; a null json throws inside the try and yields null.
        	byte[] b = json.getBytes();
        	
            ByteBuffer buf = null;
            if(isAddEnd){
            	buf = ByteBuffer.allocate(b.length + 1);
            	buf.put(b);
                buf.put((byte)0);
            }else{
            	buf = ByteBuffer.allocate(b.length);
            	buf.put(b);
            }
            buf.rewind();
            
            return buf;
        } catch (Exception ex) {
        	logger.error("json to ByteBuffer error: " + ex);
            return null;
        }
	}  
}
