package com.alipay.zoloz.toyger.blob;

import com.alibaba.fastjson.JSON;
import com.alipay.zoloz.toyger.blob.model.Content;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

/**
 * Seals blob content for the upload server: the JSON of the content (UTF-8), encrypted with the
 * blob's AES key (crypto). Subclasses give the key that travels with the blob.
 */
public abstract class BlobManager<T> {
    /**
     * Subclasses write it into the blob with ".0" added, so 2 becomes "2.0".
     */
    protected final int version;
    protected CryptoManager crypto;
    protected final ConvertManager mConvertManager = new ConvertManager();

    public BlobManager(int version) {
        this.version = version;
    }

    /** Turns content into sealed bytes with the current crypto. */
    public class ConvertManager {
        public byte[] convert(Content content) {
            // Uses whatever crypto holds at call time, so a subclass must set it before the first
            // convert.
            return crypto.encrypt(JSON.toJSONString(content).getBytes(StandardCharsets.UTF_8));
        }
    }

    public abstract byte[] getKey();

    public abstract byte[] generateBlob(List<T> elements, Map<String, Object> extras);

    public abstract boolean isUTF8();
}
