/*
 * Builds the byte form of a blob. encodeBlob keeps the non-null elements, wraps them with the meta
 * in a version "2.0" Content, and hands that to the inherited mConvertManager. The constructor
 * creates a CryptoManager from the RSA public key, and getKey returns that manager's AES cypher.
 * generateBlob returns an empty array, and isUTF8 always returns true.
 */
package com.drabelio.builder.blob;

import com.alipay.zoloz.toyger.blob.BlobManager;
import com.alipay.zoloz.toyger.blob.CryptoManager;
import com.alipay.zoloz.toyger.blob.model.Blob;
import com.alipay.zoloz.toyger.blob.model.BlobElem;
import com.alipay.zoloz.toyger.blob.model.Content;
import com.alipay.zoloz.toyger.blob.model.Meta;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class BlobBuilder extends BlobManager<Object> {
    public BlobBuilder(String rsaPublicKey) {
        super(2);
        this.crypto = new CryptoManager(rsaPublicKey);
    }

    public final byte[] encodeBlob(BlobElem[] blobElemArr, Meta meta) {
        List<BlobElem> arrayList = new ArrayList<>();
        // A null array gives an empty element list, and null entries are dropped, so the converter
        // never sees a null element.
        if (blobElemArr != null) {
            for (BlobElem blobElem : blobElemArr) {
                if (blobElem != null) {
                    arrayList.add(blobElem);
                }
            }
        }
        Blob blob = new Blob();
        blob.blobVersion = "2.0";
        blob.blobElem = arrayList;
        Content content = new Content();
        content.blob = blob;
        content.meta = meta;
        return this.mConvertManager.convert(content);
    }

    @Override
    public final byte[] getKey() {
        return this.crypto.getAESCypher();
    }

    @Override
    public final byte[] generateBlob(List<Object> list, Map<String, Object> map) {
        return new byte[0];
    }

    @Override
    public final boolean isUTF8() {
        return true;
    }
}
