package net.dorroria.ccps.cache;

/**
 * Object which acts as a Converter function between two data types.
 * @param <T> Type of the data before conversion.
 * @param <V> Type of the data after conversion.
 */
public interface Converter<T, V> {

    /**
     * Converts objects of type T to objects of type V.
     * @param object An object of type T.
     * @return The corresponding object of type V.
     */
    V convertForward (T object);

    /**
     * Converts objects of type V to objects of type T.
     * @param object An object of type V.
     * @return The corresponding object of type T.
     */
    T convertBackward (V object);
}
