/*
 * For each of the three modes, configures root logging to fresh files in a folder of its own, then
 * logs one error and one info line. The error file must always hold the error and never the info
 * line. The verbose file must hold the info line in VERBOSE_MODE and in no other mode.
 */
package com.alsara.tomcat.core.util;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alsara.tomcat.ServerParam;

import java.io.File;
import java.nio.file.Files;

import org.apache.log4j.Logger;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LoggerConfiguratorTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void errorsAlwaysLandAndVerboseOnlyInVerboseMode() throws Exception {
		for (int mode : new int[] { ServerParam.DEBUG_MODE, ServerParam.VERBOSE_MODE, ServerParam.RUN_MODE }) {
			File dir = tmp.newFolder("mode" + mode);
			File verbose = new File(dir, "verbose.log");
			File error = new File(dir, "error.log");
			// Each pass reconfigures the root logger, so earlier passes' files must stop receiving
			// output.
			LoggerConfigurator.configureRootLog(mode, verbose.getPath(), error.getPath());
			Logger logger = Logger.getLogger(LoggerConfiguratorTest.class);
			logger.error("bad thing");
			logger.info("plain note");

			String errors = new String(Files.readAllBytes(error.toPath()), UTF_8);
			assertTrue(errors.contains("bad thing"));
			assertFalse(errors.contains("plain note"));
			// A verbose file that was never created counts as empty, which covers modes that write
			// no verbose log.
			String verboseText = verbose.exists() ? new String(Files.readAllBytes(verbose.toPath()), UTF_8) : "";
			assertEquals("mode " + mode, mode == ServerParam.VERBOSE_MODE, verboseText.contains("plain note"));
		}
	}
}
