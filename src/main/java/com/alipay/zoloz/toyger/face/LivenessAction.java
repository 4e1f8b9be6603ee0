package com.alipay.zoloz.toyger.face;

/**
 * One action of a liveness check, by its name and its index in the action list.
 */
public class LivenessAction {
    public static final String ACTION_HEAD = "head";
    public static final String ACTION_MOUSE_OPEN = "mouth_open";
    public static final String ACTION_PHOTINUS = "photinus";
    public static final String ACTION_VIEW_SCALE = "view_scale";

    private final int index;
    private final String name;

    /**
     * index is the action's position in the configured list, counting from 0. name may be any
     * configured string, not only the ACTION_ constants.
     */
    public LivenessAction(int index, String name) {
        this.index = index;
        this.name = name;
    }

    public int getIndex() {
        return index;
    }

    public String getName() {
        return name;
    }
}
