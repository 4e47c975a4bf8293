/*
 * Packs the XML configuration files into an AES-encrypted archive and later rebuilds a parsed CCPS
 * model from it. main runs the packing step on the directory named by its first argument.
 * loadCCPSFromXmlResource reverses that step against a "conf" directory relative to the working
 * directory: it decrypts into a scratch folder, runs the registered preprocessors, then parses one
 * file. Both sides share the files gm.dat (the archive) and gm.uuid (the key text), so a load
 * needs both in conf. The preprocessors sit in one static list shared by every caller.
 */
package net.dorroria.ccps.parser;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

import net.dorroria.ccps.obj.CCPS;
import net.dorroria.ccps.script.FileManager;
import net.dorroria.ccps.util.EncryptionUtil;
import net.dorroria.ccps.util.ZipUtils;

import org.apache.commons.io.FileUtils;

public class CCPSXmlSerializer {
	/**
	 * Hook that may rewrite the unpacked XML files in the scratch directory before the requested
	 * file is parsed.
	 */
	public interface CCPSXmlPreProcessor {
		public void preprocessXml(File workingDir);
	}
	
	/**
	 * Registered hooks, run in registration order on every load.
	 */
	private static final List<CCPSXmlPreProcessor> preprocessors = new LinkedList<>();
	
	public static void main(String[] args) throws Exception {
		File confDir = new File(args[0]);

		encryptXmlData(confDir);
	}
	
	/**
	 * Zips every ".xml" file directly inside confDir/xml into gm.dat, writes a fresh random key to
	 * gm.uuid, then encrypts gm.dat in place with that key. A failure in any step is only printed,
	 * so the later steps still run.
	 */
	private static void encryptXmlData(File confDir) {
		File outputFile = new File(confDir, "gm.dat");
		
		// The old archive is removed first so the zip starts from an empty file.
		if (outputFile.exists()) {
			outputFile.delete();
		}
		
		List<File> files = new LinkedList<>();
		
		for (File f : new File(confDir, "xml").listFiles()) {
			if (f.getName().endsWith(".xml")) {
				files.add(f);
			}
		}
		
		try {
			ZipUtils.zip(files, outputFile);
		}
		catch (IOException e){
			e.printStackTrace();
		}
		
		// The key is the text form of a random UUID, so every packing run uses a new key and old
		// gm.uuid files no longer match.
		String key = UUID.randomUUID().toString();		
		
		File uuidFile = new File(confDir, "gm.uuid");
		FileOutputStream fOut = null;
		try {
			fOut=new FileOutputStream(uuidFile);
			fOut.write(key.getBytes("UTF-8"));
			fOut.flush();
		} catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			if (fOut != null) {
				try {
					fOut.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		try {
			EncryptionUtil.encryptFileAES(outputFile, key);
		} catch (Exception e) {
			e.printStackTrace();
		}		
	}
	
	public static CCPS loadCCPSFromXmlResource(String xmlResource) throws Exception {
		// Reads the key that encryptXmlData wrote next to the archive.
		File keyFile = new File("conf/gm.uuid");		
		String key = FileUtils.readFileToString(keyFile, "UTF-8");
	
		File tmpDir = new File("conf/tmp");
		// Clears anything left from an earlier load, so only files from this archive are present.
		if (tmpDir.isDirectory()) {
			FileManager.deleteRecursive(tmpDir);
		}
		tmpDir.mkdirs();
		
		try {
			File datFile = new File(tmpDir, "gm.dat");
			// Decryption works on a copy, so conf/gm.dat stays encrypted.
			FileUtils.copyFile(new File("conf/gm.dat"), datFile);
			
			EncryptionUtil.decryptFileAES(datFile, key);
			
			ZipUtils.unzip(datFile, tmpDir);
			
			// The archive copy is removed so that preprocessors see only the unpacked files.
			datFile.delete();
			
			for (CCPSXmlPreProcessor preprocessor: preprocessors) {
				preprocessor.preprocessXml(tmpDir);
			}

			// xmlResource is a path relative to the root of the unpacked archive, for example
			// "main.xml".
			File xmlResourceFile = new File(tmpDir, xmlResource);
			return CCPSParser.parse(xmlResourceFile.getAbsolutePath());
		}
		finally {
			// The scratch directory is deleted whether parsing returns or throws.
			FileManager.deleteRecursive(tmpDir);
		}
	}
	
	public static void registerPreprocessor(CCPSXmlPreProcessor preprocessor) {
		preprocessors.add(preprocessor);
	}
	
	public static void unregisterPreprocessor(CCPSXmlPreProcessor preprocessor) {
		preprocessors.remove(preprocessor);
	}
}
