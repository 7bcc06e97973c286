package network.net;

import java.util.List;

/**
 * Writes a protocol command as XML:
 * &lt;command name="NAME"&gt;&lt;param name="N" type="string"&gt;VALUE&lt;/param&gt;...&lt;/command&gt;.
 * A null value is written as a param with null="true" and no text. XMLProtocolParser reads it
 * back.
 */
public class XMLProtocolGenerator {

    public static final String ROOT = "command";
    public static final String PARAM = "param";

    public static String generate(String command, List<DataObject> dataObjects) {
        StringBuilder sb = new StringBuilder();
        sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        sb.append('<').append(ROOT).append(" name=\"").append(escape(command)).append("\">");
        if (dataObjects != null) {
            for (DataObject d : dataObjects) {
                sb.append('<').append(PARAM).append(" name=\"").append(escape(d.getName()))
                  .append("\" type=\"").append(escape(d.getType())).append('"');
                if (d.getValue() == null) {
                    sb.append(" null=\"true\"/>");
                } else {
                    sb.append('>').append(escape(d.getValue())).append("</").append(PARAM).append('>');
                }
            }
        }
        sb.append("</").append(ROOT).append('>');
        return sb.toString();
    }

    /**
     * Escapes the XML specials and keeps line breaks and tabs as character references; other
     * control characters, which XML 1.0 can not hold, are dropped.
     */
    static String escape(String s) {
        if (s == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&apos;"); break;
                case '\r': sb.append("&#13;"); break;
                case '\n': sb.append("&#10;"); break;
                case '\t': sb.append("&#9;"); break;
                default:
                    if (c >= 0x20) {
                        sb.append(c);
                    }
            }
        }
        return sb.toString();
    }
}
