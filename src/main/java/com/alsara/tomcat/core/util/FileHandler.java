/*
 * Static file helpers for reading text, copying files and directory trees, making ".bak" backups
 * and restoring them, deleting trees, and writing strings as UTF-8. backupFile and revertFile
 * delegate to copyFile. copyDict and delDict recurse through directories and call copyFile or
 * delFile for each plain file. writeContentToFile uses checkPath to create a missing parent
 * directory. The only state the class holds is constants.
 */
package com.alsara.tomcat.core.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.RandomAccessFile;

public class FileHandler {

	public static final String PATH_SEP = System
			.getProperty("file.separator");

	public static final String BACK_UP_FILE_SUFFIX = ".bak";
	
	public final static String DEFAULT_ENCODING = "UTF-8";

	/**
	 * 读取纯文本文件
	 * 
	 * @param file
	 *            java.io.File
	 * @param appendLine
	 *            boolean
	 * @return String
	 */
	public static String readFileToString(File file, boolean appendLine) {
		// FileReader decodes with the platform default charset, not DEFAULT_ENCODING.
		FileReader fileReader = null;
		LineNumberReader lr = null;

		String content = "";
		
		try {
			StringBuffer sb = new StringBuffer();
			fileReader = new FileReader(file);
			lr = new LineNumberReader(fileReader);
			String strLine = lr.readLine();
			while (strLine != null) {
				// Empty lines are dropped. With appendLine, "a\n\nb" becomes "a\r\nb\r\n" on every
				// platform. Without it, the result is "ab".
				if (!strLine.equals("")) {
					sb.append(strLine);
					if (appendLine) {
						sb.append("\r\n");
					}
				}
				strLine = lr.readLine();
			}
			lr.close();
			fileReader.close();

			content = sb.toString();
		} catch (Exception ex) {
			// Any read error returns "", which cannot be told apart from an empty file.
			content = "";
		} finally {			

			if (fileReader != null) {
				try {
					fileReader.close();
				} catch (IOException ioex) {
				}
			}
			if (lr != null) {
				try {
					lr.close();
				} catch (IOException ioex) {
				}
			}
		}

		return content;
	}

	/**
	 * 备份文件
	 * 
	 * @param source
	 *            String
	 * @throws Exception
	 */
	public static void backupFile(String source) throws Exception {
		// For example, "conf.xml" is copied to "conf.xml.bak".
		copyFile(source, source + BACK_UP_FILE_SUFFIX);
	}

	/**
	 * 恢复文件
	 * 
	 * @param dest
	 *            String
	 * @throws Exception
	 */
	public static void revertFile(String dest) throws Exception {
		// If the ".bak" file is missing, copyFile returns without changing dest.
		copyFile(dest + BACK_UP_FILE_SUFFIX, dest);
	}

	/**
	 * 拷贝文件
	 * 
	 * @param source
	 *            String
	 * @param dest
	 *            String
	 * @throws Exception
	 */
	public static void copyFile(String source, String dest) throws Exception {
		// Missing parent directories of dest are created and dest is overwritten. Copy errors are
		// thrown, and dest can be left partly written.
		File in = new File(source);
		// A missing source is a silent no-op, not an error.
		if (!in.exists()) {
			return;
		}
		File out = new File(dest);
		File outParentFile = out.getParentFile();
		if( outParentFile != null && !outParentFile.exists() ){
			outParentFile.mkdirs();
		}

		BufferedInputStream inFile = null;
		BufferedOutputStream outFile = null;
		try {
			inFile = new BufferedInputStream(new FileInputStream(in));
			outFile = new BufferedOutputStream(new FileOutputStream(out));

			int i = 0;
			// The file is copied in chunks of up to buffer.length bytes. Each write uses the count
			// i returned by read, so a short final chunk is handled.
			byte[] buffer = new byte[8096];
			while ((i = inFile.read(buffer)) != -1) {
				outFile.write(buffer, 0, i);
			}
			outFile.flush();
		} catch (Exception ex) {
			throw ex;
		} finally {
			if (inFile != null) {
				try {
					inFile.close();
				} catch (IOException ioex) {
				}
			}

			if (outFile != null) {
				try {
					outFile.close();
				} catch (IOException ioex) {
				}
			}
		}
	}

	/**
	 * Files are copied first; subdirectories are then created and recursed into. listFiles returns
	 * null when source is not a readable directory, so that case throws NullPointerException.
	 * Missing top-level dest directories are created by copyFile only when a file is copied.
	 */
	public static void copyDict(String source, String dest) throws Exception {
		File[] file = new File(source).listFiles();
		for (int i = 0; i < file.length; i++) {
			if (file[i].isFile()) {
				String source1 = source + PATH_SEP + file[i].getName();
				String dest1 = dest + PATH_SEP + file[i].getName();
				copyFile(source1, dest1);
			}
		}
		for (int i = 0; i < file.length; i++) {
			if (file[i].isDirectory()) {
				String source1 = source + PATH_SEP + file[i].getName();
				String dest1 = dest + PATH_SEP + file[i].getName();
				File dest2 = new File(dest1);
				dest2.mkdir();
				copyDict(source1, dest1);
			}
		}
	}

	public static void delFile(String source) throws Exception {
		File in = new File(source);
		if (in.exists()) {
			// The result of delete is ignored, so a failed delete passes silently.
			in.delete();
		}
	}

	public static void makeDict(String source) throws Exception {
		File file = new File(source);
		// mkdir creates a single level. It fails, with a message-less Exception, if the directory
		// already exists or its parent is missing.
		if (!file.mkdir()) {
			throw new Exception();
		}
	}

	public static void delDict(String source) throws Exception {
		File[] file = new File(source).listFiles();
		for (int i = 0; i < file.length; i++) {
			if (file[i].isFile()) {
				String source1 = source + PATH_SEP + file[i].getName();
				delFile(source1);
			}
		}
		for (int i = 0; i < file.length; i++) {
			if (file[i].isDirectory()) {
				String source1 = source + PATH_SEP + file[i].getName();
				delDict(source1);
			}
			file[i].delete();
		}
		new File(source).delete();
	}

	public static void writeContentToFile(String filename, String content)
			throws Exception {
		File file = new File(filename);
		writeContentToFile(file, content);
	}

	/**
	 * 内容写到文件
	 * 
	 * @param file
	 *            File
	 * @param content
	 *            String
	 * @throws Exception
	 */
	public static void writeContentToFile(File file, String content)
			throws Exception {
		RandomAccessFile raf = null;
		try {
			if (!file.exists()) {
				// checkPath creates only the immediate parent with mkdir, so a missing grandparent
				// directory makes it throw.
				checkPath(file.getAbsoluteFile().getParent());
				file.createNewFile();
			}
			raf = new RandomAccessFile(file, "rw");
			// Writing starts at offset 0, overwriting the old bytes. For example, "hi" written
			// over "hello" leaves "hillo" until setLength cuts it to "hi".
			raf.write(content.getBytes(DEFAULT_ENCODING));
			// drop any old bytes left beyond the new content
			raf.setLength(raf.getFilePointer());
		} catch (Exception ex) {
			throw ex;
		} finally {
			if (raf != null) {
				raf.close();
			}
		}
	}

	/**
	 * 检测路径是否可读写
	 * 
	 * @throws Exception
	 */
	public static void checkPath(String path) throws Exception {
		File fp = new File(path);
		// An existing path must be both readable and writable. The message names whichever
		// permission is missing, or both.
		if (fp.exists()) {
			boolean canRead = fp.canRead();
			boolean canWrite = fp.canWrite();
			if (!canRead && !canWrite) {
				throw new Exception("Data path: "+path+" can't read and write");
			}
			if (!canRead) {
				throw new Exception("Data path: "+path+" can't read");
			}
			if (!canWrite) {
				throw new Exception("Data path: "+path+" can't write");
			}
		} else {
			// A missing path is created one level deep. An unwritable parent or a missing
			// grandparent makes mkdir fail.
			if (!fp.mkdir()) {
				throw new Exception("Data path: "+path+" can't create");
			}
		}
	}
}
