/*
 * Keeps in-memory cache values as serialized byte arrays. valueToObject turns each value into
 * bytes with GenericObjectSerializer before it is stored, and objectToValue turns stored bytes
 * back into a value when it is read. When either step fails, the failure is logged and the
 * superclass conversion is used, so the entry is still stored or returned.
 */
package net.dorroria.ccps.cache;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Serializable;

import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;

public class MemorySerializableObjectCache<V extends Serializable> extends MemoryCache<V> {

	private static final Logger LOG = LoggerFactory.getLogger();

	public MemorySerializableObjectCache(int purgeLimit, int purgePercentage) {
		super(purgeLimit, purgePercentage);
	}

	@Override
	protected Object valueToObject(V value) {
		ByteArrayOutputStream bOut = new ByteArrayOutputStream();
		try {
			GenericObjectSerializer.getInstance().toStream(value, bOut);
			return bOut.toByteArray();
		} catch (IOException e) {
			LOG.error(MemorySerializableObjectCache.class, e.getMessage(), e);
			return super.valueToObject(value);
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	protected V objectToValue(Object obj) {
		// Only byte arrays went through the serializer. Anything else goes straight to the
		// superclass, including an object stored by the fallback after a failed serialization.
		if (obj instanceof byte[]) {
			ByteArrayInputStream bIn = new ByteArrayInputStream((byte[]) obj);
			try {
				return (V) GenericObjectSerializer.getInstance().fromStream(bIn);
			} catch (Exception e) {
				LOG.error(MemorySerializableObjectCache.class, e.getMessage(), e);
			}
		}
		return super.objectToValue(obj);
	}
}
