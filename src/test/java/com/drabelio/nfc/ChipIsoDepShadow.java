package com.drabelio.nfc;

import android.nfc.TagLostException;
import android.nfc.tech.IsoDep;

import com.drabelio.stub.PassportChip;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowIsoDep;

import java.io.IOException;

/**
 * Joins Robolectric's IsoDep to the stand-in passport chip of its tag (robolectric.properties
 * registers it for the tests and the example host).
 */
@Implements(IsoDep.class)
public class ChipIsoDepShadow extends ShadowIsoDep {
    @RealObject
    private IsoDep isoDep;

    @Implementation
    @Override
    protected byte[] transceive(byte[] data) throws IOException {
        PassportChip chip = PassportChip.of(isoDep.getTag());
        if (chip == null) {
            throw new TagLostException();
        }
        return chip.transceive(data);
    }
}
