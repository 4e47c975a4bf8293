package net.dorroria.ccps.parser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.dorroria.ccps.util.EncryptionUtil;
import net.dorroria.ccps.util.ZipUtils;

class CCPSXmlSerializerTest {

	private static final String XML = "<CCPS><Property key=\"a\"><Value>b</Value></Property></CCPS>";

	@Test
	void packedConfigurationOpensWithItsKey(@TempDir File conf) throws Exception {
		new File(conf, "xml").mkdirs();
		Files.write(new File(conf, "xml/gomobile.xml").toPath(), XML.getBytes(StandardCharsets.UTF_8));

		CCPSXmlSerializer.main(new String[] { conf.getPath() });

		// as GO Mobile's start reads it back
		String key = new String(Files.readAllBytes(new File(conf, "gm.uuid").toPath()), StandardCharsets.UTF_8);
		File dat = new File(conf, "gm.dat");
		EncryptionUtil.decryptFileAES(dat, key);
		File out = new File(conf, "out");
		ZipUtils.unzip(dat, out);
		assertEquals(XML, new String(Files.readAllBytes(new File(out, "gomobile.xml").toPath()), StandardCharsets.UTF_8));
	}

	@Test
	void passwordEncryptedFileRoundTrips(@TempDir File dir) throws Exception {
		File file = new File(dir, "backup.bak");
		Files.write(file.toPath(), XML.getBytes(StandardCharsets.UTF_8));
		String password = EncryptionUtil.hash("secret");

		EncryptionUtil.encryptFile(file, password);
		assertNotEquals(XML, new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
		EncryptionUtil.decryptFile(file, password);

		assertEquals(XML, new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
	}
}
