package com.alipay.blueshield.legacy;

import com.alipay.edge.legacy.face.EdgeException;

/**
 * Runs a protected model over the given memory regions.
 */
public interface IModelProtectModule extends ITrustedModule {
    /**
     * Each memory region is a raw address passed as a long, paired with its size.
     */
    int nnSecRunStee(long modelIdentifier, long srcMemInLong, int srcMemSize, long weightsMemInLong, int weightsMemSize,
                     long auxMemInLong, int auxMemSize, long dstMemInLong, int dstMemSize) throws EdgeException;
}
