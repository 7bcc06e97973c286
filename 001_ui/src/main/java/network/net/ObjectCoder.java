package network.net;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Base64;

/**
 * Carries objects (messages, file checks) inside the text of protocol commands: Java
 * serialization, then Base64.
 */
public final class ObjectCoder {

    /**
     * What a decoded object may be made of: the JDK's java.* classes and this program's own; any
     * other class is refused before it is created.
     */
    private static final ObjectInputFilter CLASSES = ObjectInputFilter.Config.createFilter(
            "java.**;cloud.**;crawler.**;data.**;edu.**;entity.**;execution.**;logging.**;messaging.**;"
            + "network.**;pipeline.**;programming.**;security.**;server.**;translation.**;ui.**;util.**;"
            + "validation.**;web.**;!*");

    private ObjectCoder() {
    }

    public static String encode(Object o) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(o);
        }
        return Base64.getEncoder().encodeToString(bytes.toByteArray());
    }

    public static Object decode(String text) throws IOException, ClassNotFoundException {
        byte[] data = Base64.getDecoder().decode(text);
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data))) {
            in.setObjectInputFilter(CLASSES);
            return in.readObject();
        }
    }
}
