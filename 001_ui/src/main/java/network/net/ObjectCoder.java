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
 * serialization, then Base64. Reading accepts only the classes of the Java platform and of this
 * program (and the XML libraries its messages hold), so a peer can not have arbitrary classes
 * made.
 */
public final class ObjectCoder {

    private static final ObjectInputFilter FILTER = ObjectInputFilter.Config.createFilter(
            "maxdepth=200;!java.rmi.**;!javax.management.**;!javax.naming.**;!java.lang.reflect.**;"
            + "java.**;javax.**;nu.xom.**;org.jdom.**;"
            + "cloud.**;crawler.**;data.**;edu.ucla.**;entity.**;execution.**;logging.**;messaging.**;"
            + "network.**;pipeline.**;plgrid.**;programming.**;security.**;server.**;translation.**;"
            + "ui.**;util.**;validation.**;web.**;!*");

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
            in.setObjectInputFilter(FILTER);
            return in.readObject();
        }
    }
}
