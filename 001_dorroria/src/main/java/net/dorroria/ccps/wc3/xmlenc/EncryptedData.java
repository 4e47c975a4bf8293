package net.dorroria.ccps.wc3.xmlenc;

/**
 * XML Encryption EncryptedData element; Type tells what the cipher text stands for (element, content or a media type).
 */
public class EncryptedData {
    private String type;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
