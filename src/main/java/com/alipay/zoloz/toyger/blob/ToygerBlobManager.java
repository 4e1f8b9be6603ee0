package com.alipay.zoloz.toyger.blob;

import android.graphics.Bitmap;

import com.alibaba.fastjson.JSON;
import com.alipay.zoloz.toyger.algorithm.TGFrame;
import com.alipay.zoloz.toyger.blob.model.Blob;
import com.alipay.zoloz.toyger.blob.model.BlobElem;
import com.alipay.zoloz.toyger.blob.model.Content;
import com.alipay.zoloz.toyger.blob.model.FaceBlobElement;
import com.alipay.zoloz.toyger.blob.model.Meta;
import com.alipay.zoloz.toyger.face.ToygerFaceInfo;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Packs the face screen's blob for the upload server: the face infos as one element, the other
 * collected elements, and the ext info as meta, sealed under the blob's AES key.
 */
public class ToygerBlobManager extends BlobManager<ToygerFaceInfo> {
    public ToygerBlobManager(String rsaPublicKey) {
        // Blob format version 2, written as "2.0".
        super(2);
        this.crypto = new CryptoManager(rsaPublicKey);
    }

    @Override
    public byte[] getKey() {
        return crypto.getAESCypher();
    }

    @Override
    public boolean isUTF8() {
        return true;
    }

    @Override
    public byte[] generateBlob(List<ToygerFaceInfo> infos, Map<String, Object> extInfo) {
        // Holds only the face-info element, with no other elements.
        return seal(infos, extInfo, new ArrayList<BlobElem>());
    }

    /** The sealed blob of the face infos, the other elements and the ext info, as one element. */
    public FaceBlobElement generateFalconBlob(List<ToygerFaceInfo> infos, Map<String, Object> extInfo,
                                              Collection<FaceBlobElement> otherBlobElem) {
        // The elements are copied into a new list, so later additions to the caller's collection
        // don't reach this blob.
        return element("falcon", seal(infos, extInfo, new ArrayList<BlobElem>(otherBlobElem)));
    }

    private byte[] seal(List<ToygerFaceInfo> infos, Map<String, Object> extInfo, List<BlobElem> others) {
        List<BlobElem> elements = new ArrayList<>();
        // The face infos always come first, ahead of the other elements.
        elements.add(element("faceInfo", JSON.toJSONString(infos).getBytes(StandardCharsets.UTF_8)));
        elements.addAll(others);
        Blob blob = new Blob();
        blob.blobVersion = version + ".0";
        blob.blobElem = elements;
        Meta meta = new Meta();
        meta.type = "zface";
        meta.extInfo = new HashMap<>();
        // Each value becomes its String.valueOf text, so a null value becomes "null". A null
        // extInfo throws.
        for (Map.Entry<String, Object> entry : extInfo.entrySet()) {
            meta.extInfo.put(entry.getKey(), String.valueOf(entry.getValue()));
        }
        Content content = new Content();
        content.blob = blob;
        content.meta = meta;
        return mConvertManager.convert(content);
    }

    /** A frame as an element: its NV21 bytes. */
    public FaceBlobElement generateFaceElem(TGFrame frame, String subType) {
        // The frame's byte array is used as it is, not copied.
        return element(subType, frame.data);
    }

    /** A bitmap as an element: its PNG bytes. */
    public FaceBlobElement generateFaceElem(Bitmap bitmap, String subType) {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // PNG is lossless, so the quality of 100 has no effect on it.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        return element(subType, png.toByteArray());
    }

    /** An element of type "face" with the given sub-type and content. */
    public static FaceBlobElement element(String subType, byte[] content) {
        FaceBlobElement element = new FaceBlobElement();
        element.type = "face";
        element.subType = subType;
        element.content = content;
        return element;
    }
}
