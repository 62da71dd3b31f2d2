/*
 * Checks XmlTools' parsing, comment removal, file rewriting and serialising. Expected strings
 * start with the declaration that document2String writes, directly followed by the root with no
 * line break.
 */
package com.alsara.tomcat.core.util;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;

import org.jdom.Document;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class XmlToolsTest {
	private static final String DECLARATION = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void parsesTextAndGivesNullOnMalformedText() {
		Document doc = XmlTools.string2Document("<a><b>x</b></a>");
		assertEquals("a", doc.getRootElement().getName());
		assertEquals("x", doc.getRootElement().getChildText("b"));
		// Unclosed input is expected to give null, not an exception.
		assertNull(XmlTools.string2Document("<a><b>"));
	}

	@Test
	public void removesCommentsAtEveryDepth() {
		Document doc = XmlTools.string2Document("<a><!--top--><b>x<!--leaf--></b><c><d><e/><!--deep--></d></c></a>");
		XmlTools.removeComment(doc.getRootElement());
		// Comments at each of three depths vanish, and the empty element e is written out as an
		// open and close tag pair.
		assertEquals(DECLARATION + "<a><b>x</b><c><d><e></e></d></c></a>", XmlTools.document2String(doc));
	}

	@Test
	public void fileWithByteOrderMarkIsParsedAndTheMarkDropped() throws Exception {
		File file = tmp.newFile("bom.xml");
		byte[] xml = "<a>1</a>".getBytes(UTF_8);
		// EF BB BF is the UTF-8 byte order mark, placed before the XML.
		ByteBuffer withMark = ByteBuffer.allocate(xml.length + 3).put(new byte[] { (byte) 0xEF, (byte) 0xBB, (byte) 0xBF }).put(xml);
		Files.write(file.toPath(), withMark.array());
		assertEquals("1", XmlTools.file2Document(file).getRootElement().getText());
		// The file on disk must now equal the XML without the mark, so file2Document rewrites it.
		assertArrayEquals(xml, Files.readAllBytes(file.toPath()));
	}

	@Test
	public void fileThatParsesOnlyWithoutCommentsIsRewritten() throws Exception {
		File file = tmp.newFile("comment.xml");
		// XML forbids "--" inside a comment, so plain parsing fails; file2Document must strip
		// comments, parse, and save the result.
		Files.write(file.toPath(), "<a><!-- not -- allowed --><b>2</b></a>".getBytes(UTF_8));
		assertEquals("2", XmlTools.file2Document(file).getRootElement().getChildText("b"));
		String rewritten = new String(Files.readAllBytes(file.toPath()), UTF_8);
		assertFalse(rewritten.contains("<!--"));
		assertTrue(rewritten.contains("<b>2</b>"));

		File latin = tmp.newFile("latin.xml");
		Files.write(latin.toPath(), "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?><a><!-- -- --><b>\u00e9</b></a>".getBytes(ISO_8859_1));
		assertEquals("\u00e9", XmlTools.file2Document(latin).getRootElement().getChildText("b"));
		// The second parse reads the rewritten file, so the rewrite must keep é readable under its
		// declared ISO-8859-1 encoding.
		assertEquals("\u00e9", XmlTools.file2Document(latin).getRootElement().getChildText("b"));
	}

	@Test
	public void writesFilesAndReadsUrls() throws Exception {
		File file = tmp.newFile("out.xml");
		// document2File reports success as true; the file is read back through a file URL.
		assertTrue(XmlTools.document2File(XmlTools.string2Document("<a><b/></a>"), file.getPath()));
		Document back = XmlTools.url2Document(file.toURI().toURL().toString());
		assertEquals(DECLARATION + "<a><b></b></a>", XmlTools.document2String(back));
	}

	@Test
	public void byteBufferForms() {
		Document doc = XmlTools.string2Document("<a><b/></a>");
		// true appends a NUL byte. Because text decodes the whole backing array, the buffer must
		// be filled exactly.
		assertEquals(DECLARATION + "<a><b></b></a>\0", text(XmlTools.document2ByteBuffer(doc, true)));
		assertEquals("<a><b></b></a>", text(XmlTools.element2ByteBuffer(doc.getRootElement(), false)));
		// The given bytes are expected just before the root's closing tag, with a trailing NUL
		// only when the flag is true.
		assertEquals("<a><b></b>shared</a>", text(XmlTools.document2ByteBuffer(doc, "shared".getBytes(UTF_8), 4, false)));
		assertEquals("<a><b></b>shared</a>\0", text(XmlTools.document2ByteBuffer(doc, "shared".getBytes(UTF_8), 4, true)));
		assertEquals("{\"k\":1}\0", text(XmlTools.json2ByteBuffer("{\"k\":1}", true)));
	}

	@Test
	public void listMatchIsCaseInsensitiveAndUntrimmed() {
		// Entries are split on commas and compared ignoring case but not trimmed, so " B" does not
		// match "b".
		assertTrue(XmlTools.getInList("a,B", "b"));
		assertFalse(XmlTools.getInList("a, B", "b"));
	}

	private static String text(ByteBuffer buf) {
		// Decodes the whole backing array, ignoring position and limit.
		return new String(buf.array(), UTF_8);
	}
}
