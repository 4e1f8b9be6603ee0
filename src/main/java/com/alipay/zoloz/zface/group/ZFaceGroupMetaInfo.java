/*
 * Registers the group face activity as a bio application with type 100 and action 1994. It also
 * reports the modules the activity supports, each given as a name, an index and a version. Ten
 * modules are always reported. The ndkCamera module is added as well, ahead of them, when the
 * device reports NDK camera support.
 */
package com.alipay.zoloz.zface.group;

import android.content.Context;

import com.alipay.mobile.security.bio.service.BioAppDescription;
import com.alipay.mobile.security.bio.service.BioMetaInfo;
import com.alipay.mobile.security.bio.service.ZLZModule;
import com.alipay.zoloz.hardware.camera2.NDKCameraUtil;

import java.util.ArrayList;
import java.util.List;

public class ZFaceGroupMetaInfo extends BioMetaInfo {
    public ZFaceGroupMetaInfo() {
        // The application name and the interface name are both the activity's class name.
        BioAppDescription group = new BioAppDescription();
        group.setBioType(100);
        group.setBioAction(1994);
        group.setAppName(ZFaceGroupActivity.class.getName());
        group.setAppInterfaceName(ZFaceGroupActivity.class.getName());
        addApplication(group);
    }
    @Override
    public List<ZLZModule> getModules(Context context) {
        // A new list is built on every call, so the NDK check runs again each time.
        List<ZLZModule> modules = new ArrayList<ZLZModule>();
        ZLZModule falconUiModule = new ZLZModule();

        falconUiModule.setName("faceFalconUI");
        falconUiModule.setIndex(27);
        falconUiModule.setVersion(2);

        //multi_action
        ZLZModule multiActionUiModule = new ZLZModule();
        multiActionUiModule.setName("faceMultiActionUI");
        multiActionUiModule.setIndex(13);
        multiActionUiModule.setVersion(2);

        //photinus
        ZLZModule photinusUiModule = new ZLZModule();
        photinusUiModule.setName("facePhotinusUI");
        photinusUiModule.setIndex(23);
        photinusUiModule.setVersion(2);

        //图片替换
        ZLZModule imageReplaceModule = new ZLZModule();
        imageReplaceModule.setName("imageReplacementProtection");
        imageReplaceModule.setIndex(34);
        imageReplaceModule.setVersion(1);

        //videodegrade
        ZLZModule videodegrade = new ZLZModule();
        videodegrade.setName("videoDegrade");
        videodegrade.setIndex(35);
        videodegrade.setVersion(1);

        //collectionUpgrade
        ZLZModule collectionUpgrade = new ZLZModule();
        collectionUpgrade.setName("collectionUpgrade");
        collectionUpgrade.setIndex(39);
        collectionUpgrade.setVersion(6);
        //ndk
        if (NDKCameraUtil.isSupportNdk(context).isSupport) {
            ZLZModule ndkCameraModule = new ZLZModule();
            ndkCameraModule.setName("ndkCamera");
            ndkCameraModule.setIndex(36);
            ndkCameraModule.setVersion(1);
            modules.add(ndkCameraModule);
        }

        //timestamp
        ZLZModule timestampModule = new ZLZModule();
        timestampModule.setName("timestamp");
        timestampModule.setIndex(42);
        timestampModule.setVersion(1);
        //fullvideo
        ZLZModule fullVideo = new ZLZModule();
        fullVideo.setName("fullVideo");
        fullVideo.setIndex(43);
        fullVideo.setVersion(1);

        ZLZModule faceGuard = new ZLZModule();
        faceGuard.setName("faceGuard");
        faceGuard.setIndex(46);
        faceGuard.setVersion(1);

        //RsaAESUpgrade
        ZLZModule rsaAesUpgradeModule = new ZLZModule();
        rsaAesUpgradeModule.setName("RsaAESUpgrade");
        rsaAesUpgradeModule.setIndex(47);
        rsaAesUpgradeModule.setVersion(1);

        // The add order differs from the build order. The list ends as imageReplacementProtection,
        // faceFalconUI, faceMultiActionUI, facePhotinusUI, videoDegrade, collectionUpgrade,
        // fullVideo, faceGuard, RsaAESUpgrade, timestamp.
        modules.add(imageReplaceModule);
        modules.add(falconUiModule);
        modules.add(multiActionUiModule);
        modules.add(photinusUiModule);

        modules.add(videodegrade);
        modules.add(collectionUpgrade);
        modules.add(fullVideo);

        modules.add(faceGuard);
        modules.add(rsaAesUpgradeModule);

        modules.add(timestampModule);
        return modules;
    }
}
