package com.dalrizo.soc;

public final class R {

    /** Private constructor Not public. */
    private R() {}

    public static final class string {

        /** Private constructor  Not public. */
        private string() {}

        /** 不支持该设备提示标题文本 */
        public static int unsupported_device_dialog_title = 2131493113;

        /** 不支持该设备提示信息文本  */
        public static int unsupported_device_dialog_message = 2131493112;

    }

}
