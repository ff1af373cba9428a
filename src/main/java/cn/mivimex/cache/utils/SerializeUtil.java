/*
 * Converts objects to and from byte arrays with standard Java serialization, so a stored object
 * must be Serializable and its classes must be loadable when it is read back.
 */
package cn.mivimex.cache.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * @包名称: cn.mivimex.cache.utils
 * @描述: 对象与字节数组互转（Java 序列化）
 */
public class SerializeUtil {

    public static byte[] serialize(Object obj) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Closing the stream at the end of this block flushes its buffered data, so toByteArray
        // afterwards sees the whole object.
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(obj);
        }
        return bytes.toByteArray();
    }

    /**
     * null bytes (a key that does not exist) give null.
     */
    public static Object unSerialize(byte[] bytes) throws IOException, ClassNotFoundException {
        if (bytes == null) {
            return null;
        }
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes))) {
            return in.readObject();
        }
    }
}
