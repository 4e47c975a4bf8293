/*
 * Persistent cache that stores each value as a file written with GenericObjectSerializer. Reading
 * tries that serializer first. If it throws, the file is read again with plain Java
 * deserialization that accepts only the class given to the constructor. Failed reads end in null
 * and failed writes are only logged, so PersistentCache sees a missing value rather than an
 * exception.
 */
package net.dorroria.ccps.cache;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;

import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;

import org.apache.commons.io.serialization.ValidatingObjectInputStream;

public class PersistentSerializableObjectCache<V extends Serializable> extends PersistentCache<V> {

	private static final Logger LOG = LoggerFactory.getLogger();

	/**
	 * This is the only class readOldWay lets through when deserializing. It plays no part on the
	 * serializer path.
	 */
	private Class<?> clazz;

	public PersistentSerializableObjectCache(String name, int purgeLimit, int purgePercentage, Class<?> clazz) {
		super(name, purgeLimit, purgePercentage);
		this.clazz = clazz;
	}

	@Override
	protected V read(File file) {
		// A missing file yields null, which PersistentCache.get treats as a miss and hands to the
		// superclass.
		if (!file.exists()) {
			return null;
		}
		BufferedInputStream is = null;
		try {
			is = new BufferedInputStream(new FileInputStream(file));
			@SuppressWarnings("unchecked")
			V value = (V) GenericObjectSerializer.getInstance().fromStream(is);
			return value;
		} catch (Exception e) {
			// Any exception here, such as a format the serializer does not recognise, is logged.
			// The fallback reader is then tried once this stream has been closed.
			LOG.error(PersistentSerializableObjectCache.class, "Failed to read file " + file, e);
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					LOG.error(PersistentSerializableObjectCache.class, "Failed to clean up stream for " + file, e);
				}
			}
		}
		return readOldWay(file);
	}

	// Fallback: plain Java deserialization, restricted to the cached class
	private V readOldWay(File file) {
		ValidatingObjectInputStream vis = null;
		FileInputStream fIn = null;
		try {
			fIn = new FileInputStream(file);
			vis = new ValidatingObjectInputStream(new BufferedInputStream(fIn));
			// Only this class is accepted. Any other class in the stream makes readObject throw,
			// which is logged below and turns into a null result.
			vis.accept(clazz);
			@SuppressWarnings("unchecked")
			V value = (V) vis.readObject();
			return value;
		} catch (Exception e) {
			LOG.error(PersistentSerializableObjectCache.class, "Failed to read file " + file, e);
		} finally {
			if (vis != null) {
				try {
					vis.close();
				} catch (IOException e) {
					LOG.warn(PersistentSerializableObjectCache.class, "Failed to clean up stream for " + file, e);
				}
			}
			if (fIn != null) {
				try {
					fIn.close();
				} catch (IOException e) {
					LOG.warn(PersistentSerializableObjectCache.class, "Failed to clean up stream for " + file, e);
				}
			}
		}
		return null;
	}

	@Override
	protected void write(File file, V value) {
		BufferedOutputStream os = null;
		try {
			os = new BufferedOutputStream(new FileOutputStream(file));
			GenericObjectSerializer.getInstance().toStream(value, os);
			// Flushing inside the try pushes the buffered bytes to the file, so a failure there is
			// logged as a write failure rather than during cleanup.
			os.flush();
		} catch (Exception e) {
			LOG.warn(PersistentSerializableObjectCache.class, "Failed to write file " + file, e);
		} finally {
			if (os != null) {
				try {
					os.close();
				} catch (IOException e) {
					LOG.warn(PersistentSerializableObjectCache.class, "Failed to clean up stream for " + file, e);
				}
			}
		}
	}
}
