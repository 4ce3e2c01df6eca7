/*
 * A serializable key and value pair that also works as a Map.Entry, with both parts mutable.
 * Equality requires each side to be non-null, of the same runtime class, and equal. hashCode XORs
 * the two hashes and uses 0 for a null part, the same formula Map.Entry specifies. Custom
 * serialization writes the key and then the value, and reads them back in that order.
 */
package com.evberel.pdf.signature;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Map;

public class SIGNificantDataPair<K extends Serializable, V extends Serializable> implements Serializable, Map.Entry<K, V> {
    /**
     * A fixed serialVersionUID keeps serialized pairs readable across builds that keep this class
     * compatible.
     */
    private static final long serialVersionUID = -1140820482186010753L;

    private K mKey;

    private V mValue;

    public SIGNificantDataPair(K key, V value) {
        mKey = key;
        mValue = value;
    }

    @Override
    public K getKey() {
        return mKey;
    }

    public K setKey(K object) {
        return mKey = object;
    }

    @Override
    public V getValue() {
        return mValue;
    }

    @Override
    public V setValue(V object) {
        return mValue = object;
    }

    /**
     * A non-pair argument makes the cast throw, and a null argument makes the field access throw;
     * the catch then falls back to Object.equals, which compares identity.
     */
    @Override
    public boolean equals(Object o) {
        try {
            SIGNificantDataPair<K, V> entity = (SIGNificantDataPair<K, V>) o;
            boolean keyEquals = (null != entity.mKey) && null != mKey && entity.mKey.getClass() == mKey.getClass()
                    && entity.mKey.equals(mKey);
            boolean valueEquals = (null != entity.mValue) && null != mValue && entity.mValue.getClass() == mValue.getClass()
                    && entity.mValue.equals(mValue);

            return (keyEquals && valueEquals);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return super.equals(o);
    }

    @Override
    public int hashCode() {
        return ((null != mKey) ? mKey.hashCode() : 0) ^ ((null != mValue) ? mValue.hashCode() : 0);
    }

    @Override
    public String toString() {
        return "SIGNificantDataPair<" + ((null != mKey) ? mKey.getClass().toString() : "?") + ", "
                + ((null != mValue) ? mValue.getClass().toString() : "?") + "> ... Key: "
                + ((null != mKey) ? mKey.toString() : "null") + " | Value: "
                + ((null != mValue) ? mValue.toString() : "null");
    }

    /**
     * Writes only the two fields, key first, so readObject has to read them in this same order.
     */
    private void writeObject(ObjectOutputStream oos) throws IOException {
        oos.writeObject(mKey);
        oos.writeObject(mValue);
    }
    /**
     * Restores key and then value in write order; the casts are unchecked, so a wrong type shows
     * up only when the field is used.
     */
    @SuppressWarnings("unchecked")
    private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException {
        mKey = (K) ois.readObject();
        mValue = (V) ois.readObject();
    }
}
