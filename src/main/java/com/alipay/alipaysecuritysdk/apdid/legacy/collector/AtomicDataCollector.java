/*
 * Maps integer indexes to readers of app, build, device and user data and returns each reading as
 * a string. The static block fills COLLECTOR_MAPS with one AtomicDataType constant for each index
 * from 0 to 21. collectAtomicData looks up the index and calls that constant's getData through the
 * AtomicDataProvider interface. It turns a null context, an unknown index or any thrown Throwable
 * into an empty string. Each constant reads its value from the Context, AppInfo, BuildInfo,
 * DeviceInfo or UserIdStore, or returns a fixed empty string.
 */
package com.alipay.alipaysecuritysdk.apdid.legacy.collector;

import android.content.Context;

import com.alipay.alipaysecuritysdk.modules.core.AppInfo;
import com.alipay.alipaysecuritysdk.modules.core.BuildInfo;
import com.alipay.alipaysecuritysdk.modules.core.DeviceInfo;
import com.alipay.alipaysecuritysdk.modules.y.Logger;
import com.alipay.alipaysecuritysdk.modules.y.UserIdStore;

import java.util.HashMap;
import java.util.Map;

public class AtomicDataCollector
{
    /**
     * Each key equals the index its constant carries, but the keys are written as literals rather
     * than read from getIndex(). Adding or renumbering a constant therefore means updating both
     * places. Only the static block writes to this map, so later lookups only read a fixed table.
     */
    private final static Map<Integer, AtomicDataProvider> COLLECTOR_MAPS = new HashMap<Integer, AtomicDataProvider>();

    static
    {
        COLLECTOR_MAPS.put(0, AtomicDataType.PKG);
        COLLECTOR_MAPS.put(1, AtomicDataType.APP_VERSION);
        COLLECTOR_MAPS.put(2, AtomicDataType.OS_VERSION);
        COLLECTOR_MAPS.put(3, AtomicDataType.BOARD);
        COLLECTOR_MAPS.put(4, AtomicDataType.VERSION_INCREMENTAL);
        COLLECTOR_MAPS.put(5, AtomicDataType.MODEL);
        COLLECTOR_MAPS.put(6, AtomicDataType.SDK);
        COLLECTOR_MAPS.put(7, AtomicDataType.TAGS);
        COLLECTOR_MAPS.put(8, AtomicDataType.WIFIBSSID);
        COLLECTOR_MAPS.put(9, AtomicDataType.SYSTEM_BOOT_TIME_LENGTH);
        COLLECTOR_MAPS.put(10, AtomicDataType.BATTER_STATUS);
        COLLECTOR_MAPS.put(11, AtomicDataType.BATTER_LEVEL);
        COLLECTOR_MAPS.put(12, AtomicDataType.USERID);
        COLLECTOR_MAPS.put(13, AtomicDataType.ICCID);
        COLLECTOR_MAPS.put(14, AtomicDataType.RAMSIZE);
        COLLECTOR_MAPS.put(15, AtomicDataType.ROMSIZE);
        COLLECTOR_MAPS.put(16, AtomicDataType.SDCARDSIEZE);
        COLLECTOR_MAPS.put(17, AtomicDataType.AIRPLANEMODE);
        COLLECTOR_MAPS.put(18, AtomicDataType.ZENMODE);
        COLLECTOR_MAPS.put(19, AtomicDataType.DTXAPP);
        COLLECTOR_MAPS.put(20, AtomicDataType.DTXINSTALLEDAPP);
        COLLECTOR_MAPS.put(21, AtomicDataType.DTXUSEDAPP);
    }

    /**
     * Returns the reading for index as text. For example, index 5 selects MODEL and returns
     * BuildInfo.getModel(), while index 22 or -3 finds no entry and returns "".
     */
    public static String collectAtomicData(Context context, int index)
    {
        // This check runs before the lookup, so no provider runs with a null context through this
        // entry point. The per-constant null checks below only matter when getData is called
        // directly.
        if (context == null)
        {
            return "";
        }
        try
        {
            AtomicDataProvider atomicDataProvider = COLLECTOR_MAPS.get(index);
            if (atomicDataProvider == null)
            {
                return "";
            }
            return atomicDataProvider.getData(context);
        }
        catch (Throwable e)
        {
            // Catching Throwable also covers Errors, so a failing reader yields "" instead of
            // propagating. Only this fixed message is logged, not the exception itself.
            Logger.log("SEC_SDK-tool", "collectAtomicData error");
            return "";
        }
    }

    /**
     * Each constant carries an index that matches its map key and a desc label, and overrides
     * getData with its own reading logic. In the shown code, desc is read only by getDesc and
     * toString.
     */
    enum AtomicDataType implements AtomicDataProvider
    {
        PKG(0, "AA1")
        {
            @Override
            public final String getData(Context context)
            {
                if (context == null)
                {
                    Logger.log("SEC_SDK-tool", "context is null in " + this.name() + " get data");
                    return "";
                }
                return context.getPackageName();
            }
        },
        APP_VERSION(1, "AA2")
        {
            @Override
            public final String getData(Context context)
            {
                if (context == null)
                {
                    Logger.log("SEC_SDK-tool", "context is null in " + this.name() + " get data");
                    return "";
                }
                return AppInfo.getAppVersion(context);
            }
        },
        OS_VERSION(2, "AE12")
        {
            @Override
            public final String getData(Context context)
            {
                // The returned instance is unused; the call runs before the static getter. Each
                // BuildInfo and DeviceInfo reader below follows the same pattern.
                BuildInfo.getInstance();
                return BuildInfo.getOsVersion();
            }
        },
        BOARD(3, "AE5")
        {
            @Override
            public final String getData(Context context)
            {
                BuildInfo.getInstance();
                return BuildInfo.getBoard();
            }
        },
        VERSION_INCREMENTAL(4, "AE8")
        {
            @Override
            public final String getData(Context context)
            {
                BuildInfo.getInstance();
                return BuildInfo.getVersionIncremental();
            }
        },
        MODEL(5, "AE10")
        {
            @Override
            public final String getData(Context context)
            {
                BuildInfo.getInstance();
                return BuildInfo.getModel();
            }
        },
        SDK(6, "AE13")
        {
            @Override
            public final String getData(Context context)
            {
                BuildInfo.getInstance();
                return BuildInfo.getSdk();
            }
        },
        TAGS(7, "AE14")
        {
            @Override
            public final String getData(Context context)
            {
                BuildInfo.getInstance();
                return BuildInfo.getTags();
            }
        },
        WIFIBSSID(8, "AL3")
        {
            @Override
            public final String getData(Context context)
            {
                if (context == null)
                {
                    Logger.log("SEC_SDK-tool", "context is null in " + this.name() + " get data");
                    return "";
                }
                DeviceInfo.getInstance();
                return DeviceInfo.getWifiBssid();
            }
        },
        SYSTEM_BOOT_TIME_LENGTH(9, "AD33")
        {
            @Override
            public final String getData(Context context)
            {
                DeviceInfo.getInstance();
                // The result is converted to text with String.valueOf, as are RAMSIZE, ROMSIZE,
                // SDCARDSIEZE and ZENMODE.
                return String.valueOf(DeviceInfo.getSystemBootTimeLength());
            }
        },
        BATTER_STATUS(10, "AD35")
        {
            @Override
            public final String getData(Context context)
            {
                if (context == null)
                {
                    Logger.log("SEC_SDK-tool", "context is null in " + this.name() + " get data");
                    return "";
                }
                // Because of this local try/catch, a failed battery read logs its own message and
                // returns "" here, so the generic catch in collectAtomicData never sees it.
                try
                {
                    DeviceInfo.getInstance();
                    return DeviceInfo.getBatteryStatus(context);
                }
                catch (Throwable e)
                {
                    Logger.log("SEC_SDK-tool", "Get battery status failed.");
                    return "";
                }
            }
        },
        /**
         * Uses the same desc label as BATTER_STATUS. Lookups go by index, so the shared label
         * shows only in getDesc and toString.
         */
        BATTER_LEVEL(11, "AD35")
        {
            @Override
            public final String getData(Context context)
            {
                // Unlike BATTER_STATUS, the null check sits inside the try; the outcome for a null
                // context is the same.
                try
                {
                    if (context == null)
                    {
                        Logger.log("SEC_SDK-tool", "context is null in " + this.name() + " get data");
                        return "";
                    }
                    DeviceInfo.getInstance();
                    return DeviceInfo.getBatteryLevel(context);
                }
                catch (Throwable e)
                {
                    Logger.log("SEC_SDK-tool", "Get battery level failed.");
                    return "";
                }
            }
        },
        USERID(12, "AC5")
        {
            @Override
            public final String getData(Context context)
            {
                // Reads the userId field from the UserIdStore singleton at call time. A null id
                // becomes "", so callers always get a string from this branch.
                String userId = UserIdStore.getInstance().userId;
                return userId == null ? "" : userId;
            }
        },
        ICCID(13, "AD9")
        {
            @Override
            public final String getData(Context context)
            {
                if (context == null)
                {
                    Logger.log("SEC_SDK-tool", "context is null in " + this.name() + " get data");
                    return "";
                }
                DeviceInfo.getInstance();
                return DeviceInfo.getIccid();
            }
        },
        RAMSIZE(14, "AD14")
        {
            @Override
            public final String getData(Context context)
            {
                DeviceInfo.getInstance();
                return String.valueOf(DeviceInfo.getRamSize());
            }
        },
        ROMSIZE(15, "AD15")
        {
            @Override
            public final String getData(Context context)
            {
                DeviceInfo.getInstance();
                return String.valueOf(DeviceInfo.getRomSize());
            }
        },
        SDCARDSIEZE(16, "AD16")
        {
            @Override
            public final String getData(Context context)
            {
                DeviceInfo.getInstance();
                return String.valueOf(DeviceInfo.getSdCardSize());
            }
        },
        AIRPLANEMODE(17, "AD39")
        {
            @Override
            public final String getData(Context context)
            {
                // There is no null check on context here. Through collectAtomicData a null context
                // is already rejected, but a direct call passes null on to DeviceInfo.
                DeviceInfo.getInstance();
                return DeviceInfo.getAirplaneMode(context);
            }
        },
        /**
         * desc is the literal "N/A" for this entry and the three after it.
         */
        ZENMODE(18, "N/A")
        {
            @Override
            public final String getData(Context context)
            {
                DeviceInfo.getInstance();
                return String.valueOf(DeviceInfo.getZenMode(context));
            }
        },
        DTXAPP(19, "N/A")
        {
            @Override
            public final String getData(Context context)
            {
                return "";
            }
        },
        DTXINSTALLEDAPP(20, "N/A")
        {
            @Override
            public final String getData(Context context)
            {
                return "";
            }
        },
        DTXUSEDAPP(21, "N/A")
        {
            @Override
            public final String getData(Context context)
            {
                return "";
            }
        };
        private final int index;
        private final String desc;

        public int getIndex()
        {
            return this.index;
        }

        public String getDesc()
        {
            return this.desc;
        }

        AtomicDataType(int index, String desc)
        {
            this.index = index;
            this.desc = desc;
        }

        /**
         * For example, PKG prints as AtomicDataType{ name= PKG index= 0 from= AA1}.
         */
        @Override
        public String toString()
        {
            return "AtomicDataType{ name= " + this.name() + " index= " + this.getIndex() + " from= " + this.getDesc() + "}";
        }
    }

    /**
     * This single-method contract is the map's value type, so collectAtomicData can call getData
     * without knowing which constant it holds.
     */
    interface AtomicDataProvider
    {
        String getData(Context context);
    }
}
