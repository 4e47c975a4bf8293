/*
 * Checks two file round trips against a headless platform that is installed before the tests and
 * restored after them. The first writes a small model XML into conf/xml, packs conf with
 * CCPSXmlSerializer.main, loads it back by resource name and checks a screen, a localized string
 * and a callable script function. The second encrypts a file in place with a hashed password and
 * decrypts it back.
 */
package net.dorroria.ccps.parser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.dorroria.ccps.HeadlessPlatform;
import net.dorroria.ccps.obj.CCPS;
import net.dorroria.ccps.script.function.Functions;
import net.dorroria.ccps.util.EncryptionUtil;

class CCPSXmlSerializerTest {

	/**
	 * A minimal model with one screen, one localized string and one function that returns its
	 * argument.
	 */
	private static final String XML = "<CCPS><Screen id=\"home\"/>"
			+ "<I18N><String key=\"exit\"><I18NString lang=\"en\">Exit</I18NString></String></I18N>"
			+ "<Function id=\"Echo\"><Arg name=\"word\"/><Script>return word;</Script></Function></CCPS>";

	@BeforeAll
	static void headless() {
		HeadlessPlatform.install();
	}

	@AfterAll
	static void programPlatform() {
		HeadlessPlatform.restore();
	}

	@Test
	void packedConfigurationLoadsAsTheStartReadsIt() throws Exception {
		// The start reads conf/ of the working folder (target/ under Maven).
		File conf = new File("conf");
		File xml = new File(conf, "xml/packer-test.xml");
		xml.getParentFile().mkdirs();
		Files.write(xml.toPath(), XML.getBytes(StandardCharsets.UTF_8));
		try {
			// The packer is run over conf before the load, and the load finds the file by its name
			// alone.
			CCPSXmlSerializer.main(new String[] { "conf" });
			CCPS model = CCPSXmlSerializer.loadCCPSFromXmlResource("packer-test.xml");

			assertEquals("home", model.getScreens().get(0).getId());
			assertEquals("Exit", model.getI18NStrings().get("exit").getLocalizedValue("en"));
			Functions.setFunctions(model.getFunctions());
			// The model's functions must be registered before callFunction can find Echo by id.
			assertEquals("GO", Functions.callFunction("Echo", "GO"));
			// the decrypted copy is gone
			assertFalse(new File(conf, "tmp").exists());
		} finally {
			// Removes the test XML and the gm.dat and gm.uuid files from conf, so later runs start
			// from the same folder.
			xml.delete();
			new File(conf, "gm.dat").delete();
			new File(conf, "gm.uuid").delete();
		}
	}

	@Test
	void passwordEncryptedFileRoundTrips(@TempDir File dir) throws Exception {
		File file = new File(dir, "backup.bak");
		Files.write(file.toPath(), XML.getBytes(StandardCharsets.UTF_8));
		// The same hashed string must be passed to both the encrypt and the decrypt call.
		String password = EncryptionUtil.hash("secret");

		EncryptionUtil.encryptFile(file, password);
		// Encryption rewrites the file in place, so its bytes must now differ from the plain XML.
		assertNotEquals(XML, new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
		EncryptionUtil.decryptFile(file, password);

		assertEquals(XML, new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
	}
}
