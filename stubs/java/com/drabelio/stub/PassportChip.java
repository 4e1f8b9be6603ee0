/*
 * Stand-in for an e-passport chip (the device): it answers the APDUs of a reader as an ICAO 9303
 * chip with Basic Access Control does. It selects the passport application, gives a challenge,
 * runs mutual authentication with 3DES keys derived from the document number and dates as a reader
 * derives them (wrong data: 6300), then takes secure-messaging SELECT FILE and READ BINARY commands.
 * It serves EF.DG1, EF.DG2 and EF.DG11 built with JMRTD from the person data it is given. present()
 * gives the Android Tag (IsoDep) that a reader finds it through; ChipIsoDepShadow in
 * stubs/robolectric joins Robolectric's IsoDep to it.
 */
package com.drabelio.stub;

import android.nfc.Tag;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;

import net.sf.scuba.data.Gender;

import org.bouncycastle.crypto.engines.DESEngine;
import org.bouncycastle.crypto.macs.ISO9797Alg3Mac;
import org.bouncycastle.crypto.params.KeyParameter;
import org.jmrtd.BACKey;
import org.jmrtd.Util;
import org.jmrtd.lds.icao.DG11File;
import org.jmrtd.lds.icao.DG1File;
import org.jmrtd.lds.icao.DG2File;
import org.jmrtd.lds.icao.MRZInfo;
import org.jmrtd.lds.iso19794.FaceImageInfo;
import org.jmrtd.lds.iso19794.FaceInfo;
import org.jmrtd.protocol.BACProtocol;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

/**
 * Keeps one Basic Access Control session per chip: transceive sends any command with the
 * secure-messaging class bits to secure, which answers 6982 until mutualAuthenticate has set the
 * session keys and counter, and any plain SELECT drops that session. The send sequence counter
 * starts as the last four bytes of the chip's challenge followed by the last four of the reader's,
 * and it is raised once before each command's MAC is checked and once more before the response's
 * MAC is made, so the reader must keep the same count.
 */
public final class PassportChip {
    private static final byte[] AID = {(byte) 0xA0, 0x00, 0x00, 0x02, 0x47, 0x10, 0x01};
    private static final Map<String, PassportChip> PRESENTED = new ConcurrentHashMap<>();
    private static final SecureRandom RANDOM = new SecureRandom();

    private final Map<Integer, byte[]> files = new HashMap<>();
    private final SecretKey kEnc;
    private final SecretKey kMac;
    private byte[] rndIcc;
    private SecretKey ksEnc;
    private SecretKey ksMac;
    private byte[] ssc;
    private byte[] selected;

    /**
     * A passport (TD3) of the given person, with a face image (JPEG bytes) and the full name in
     * MRZ form ("SURNAME<<GIVEN<NAMES") in DG11. Dates are yyMMdd; gender is "M" or "F".
     */
    public PassportChip(String documentNumber, String dateOfBirth, String dateOfExpiry, String issuingState,
                        String lastName, String firstNames, String gender, byte[] faceJpeg, String fullName) {
        try {
            MRZInfo mrz = MRZInfo.createTD3MRZInfo("P<", issuingState, lastName, firstNames, documentNumber,
                    issuingState, dateOfBirth, "F".equals(gender) ? Gender.FEMALE : Gender.MALE, dateOfExpiry, "");
            // Only DG1, DG2 and DG11 are stored, so selecting EF.COM or EF.SOD answers 6A82 here,
            // unlike a real ICAO 9303 passport, on which both files are mandatory.
            files.put(0x0101, new DG1File(mrz).getEncoded());
            FaceImageInfo image = new FaceImageInfo(Gender.UNSPECIFIED, FaceImageInfo.EyeColor.UNSPECIFIED, 0, 0, 0,
                    new int[3], new int[3], 1, 1, 0, 0, 0, new FaceImageInfo.FeaturePoint[0], 240, 320,
                    new ByteArrayInputStream(faceJpeg), faceJpeg.length, FaceImageInfo.IMAGE_DATA_TYPE_JPEG);
            files.put(0x0102, new DG2File(Collections.singletonList(new FaceInfo(Collections.singletonList(image)))).getEncoded());
            files.put(0x010B, new DG11File(fullName, null, null, (String) null, null, null, null, null, null, null,
                    null, null, null).getEncoded());
            byte[] seed = BACProtocol.computeKeySeedForBAC(new BACKey(documentNumber, dateOfBirth, dateOfExpiry));
            kEnc = Util.deriveKey(seed, Util.ENC_MODE);
            kMac = Util.deriveKey(seed, Util.MAC_MODE);
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** Puts the chip near the phone: the Tag of an IsoDep card that reaches this chip. */
    public Tag present() {
        byte[] id = new byte[7];
        RANDOM.nextBytes(id);
        PRESENTED.put(Arrays.toString(id), this);
        return Tag.createMockTag(id, new int[]{TagTechnology.ISO_DEP}, new Bundle[]{new Bundle()}, 0L);
    }

    /** The chip that a tag reaches, or null once it is gone. */
    public static PassportChip of(Tag tag) {
        return PRESENTED.get(Arrays.toString(tag.getId()));
    }

    public synchronized byte[] transceive(byte[] apdu) {
        try {
            if ((apdu[0] & 0x0C) == 0x0C) {
                return secure(apdu);
            }
            switch (apdu[1] & 0xFF) {
                case 0xA4:
                    ksEnc = null;
                    return sw(Arrays.equals(body(apdu), AID) ? 0x9000 : 0x6A82);
                case 0x84:
                    rndIcc = random(8);
                    return concat(rndIcc, sw(0x9000));
                case 0x82:
                    return mutualAuthenticate(body(apdu));
                default:
                    return sw(0x6D00);
            }
        } catch (GeneralSecurityException e) {
            return sw(0x6F00);
        }
    }

    private byte[] mutualAuthenticate(byte[] data) throws GeneralSecurityException {
        byte[] eIfd = Arrays.copyOf(data, 32);
        if (rndIcc == null || data.length != 40 || !Arrays.equals(mac(kMac, eIfd), Arrays.copyOfRange(data, 32, 40))) {
            return sw(0x6300);
        }
        byte[] s = des(Cipher.DECRYPT_MODE, kEnc, eIfd);
        if (!Arrays.equals(Arrays.copyOfRange(s, 8, 16), rndIcc)) {
            return sw(0x6300);
        }
        byte[] rndIfd = Arrays.copyOf(s, 8);
        byte[] kIcc = random(16);
        byte[] eIcc = des(Cipher.ENCRYPT_MODE, kEnc, concat(rndIcc, rndIfd, kIcc));
        byte[] seed = new byte[16];
        for (int i = 0; i < 16; i++) {
            seed[i] = (byte) (s[16 + i] ^ kIcc[i]);
        }
        ksEnc = Util.deriveKey(seed, Util.ENC_MODE);
        ksMac = Util.deriveKey(seed, Util.MAC_MODE);
        ssc = concat(Arrays.copyOfRange(rndIcc, 4, 8), Arrays.copyOfRange(rndIfd, 4, 8));
        return concat(eIcc, mac(kMac, eIcc), sw(0x9000));
    }

    private byte[] secure(byte[] apdu) throws GeneralSecurityException {
        if (ksEnc == null) {
            return sw(0x6982);
        }
        byte[] body = body(apdu);
        byte[] do87 = new byte[0];
        byte[] do97 = new byte[0];
        byte[] macGiven = null;
        for (int i = 0; i < body.length; ) {
            int tag = body[i] & 0xFF;
            int[] len = length(body, i + 1);
            int start = len[1];
            byte[] object = Arrays.copyOfRange(body, i, start + len[0]);
            if (tag == 0x87) {
                do87 = object;
            } else if (tag == 0x97) {
                do97 = object;
            } else if (tag == 0x8E) {
                macGiven = Arrays.copyOfRange(body, start, start + len[0]);
            }
            i = start + len[0];
        }
        increment();
        byte[] header = Util.pad(Arrays.copyOf(apdu, 4), 8);
        if (macGiven == null || !Arrays.equals(mac(ksMac, concat(ssc, header, do87, do97)), macGiven)) {
            return sw(0x6988);
        }
        byte[] data = new byte[0];
        if (do87.length > 0) {
            int start = length(do87, 1)[1] + 1;
            data = Util.unpad(des(Cipher.DECRYPT_MODE, ksEnc, Arrays.copyOfRange(do87, start, do87.length)));
        }
        int le = do97.length > 2 ? (do97[2] & 0xFF) : 0;
        byte[] response = new byte[0];
        int status = 0x9000;
        if ((apdu[1] & 0xFF) == 0xA4) {
            int fid = ((data[0] & 0xFF) << 8) | (data[1] & 0xFF);
            selected = files.get(fid);
            status = selected == null ? 0x6A82 : 0x9000;
        } else if ((apdu[1] & 0xFF) == 0xB0 && selected != null) {
            int offset = ((apdu[2] & 0x7F) << 8) | (apdu[3] & 0xFF);
            int count = le == 0 ? 256 : le;
            if (offset >= selected.length) {
                status = 0x6B00;
            } else {
                response = Arrays.copyOfRange(selected, offset, Math.min(selected.length, offset + count));
            }
        } else {
            status = 0x6D00;
        }
        return protect(response, status);
    }

    private byte[] protect(byte[] data, int status) throws GeneralSecurityException {
        byte[] do87 = new byte[0];
        if (data.length > 0) {
            byte[] sealed = concat(new byte[]{1}, des(Cipher.ENCRYPT_MODE, ksEnc, Util.pad(data, 8)));
            do87 = concat(new byte[]{(byte) 0x87}, encodeLength(sealed.length), sealed);
        }
        byte[] do99 = concat(new byte[]{(byte) 0x99, 2}, sw(status));
        increment();
        byte[] do8e = concat(new byte[]{(byte) 0x8E, 8}, mac(ksMac, concat(ssc, do87, do99)));
        return concat(do87, do99, do8e, sw(status));
    }

    private void increment() {
        for (int i = ssc.length - 1; i >= 0; i--) {
            if (++ssc[i] != 0) {
                break;
            }
        }
    }

    private static byte[] mac(SecretKey key, byte[] data) {
        ISO9797Alg3Mac mac = new ISO9797Alg3Mac(new DESEngine());
        mac.init(new KeyParameter(key.getEncoded()));
        byte[] padded = Util.pad(data, 8);
        mac.update(padded, 0, padded.length);
        byte[] out = new byte[8];
        mac.doFinal(out, 0);
        return out;
    }

    private static byte[] des(int mode, SecretKey key, byte[] data) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("DESede/CBC/NoPadding");
        cipher.init(mode, key, new IvParameterSpec(new byte[8]));
        return cipher.doFinal(data);
    }

    /** The data of a short APDU (after Lc), or none. */
    private static byte[] body(byte[] apdu) {
        if (apdu.length <= 5) {
            return new byte[0];
        }
        int lc = apdu[4] & 0xFF;
        return Arrays.copyOfRange(apdu, 5, 5 + lc);
    }

    /** The BER length at offset: {length, offset of the value}. */
    private static int[] length(byte[] data, int offset) {
        int first = data[offset] & 0xFF;
        if (first < 0x80) {
            return new int[]{first, offset + 1};
        }
        int count = first & 0x7F;
        int value = 0;
        for (int i = 1; i <= count; i++) {
            value = (value << 8) | (data[offset + i] & 0xFF);
        }
        return new int[]{value, offset + 1 + count};
    }

    private static byte[] encodeLength(int length) {
        if (length < 0x80) {
            return new byte[]{(byte) length};
        }
        return length < 0x100 ? new byte[]{(byte) 0x81, (byte) length}
                : new byte[]{(byte) 0x82, (byte) (length >> 8), (byte) length};
    }

    private static byte[] sw(int status) {
        return new byte[]{(byte) (status >> 8), (byte) status};
    }

    private static byte[] random(int size) {
        byte[] bytes = new byte[size];
        RANDOM.nextBytes(bytes);
        return bytes;
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }
}
