package com.tencent.grobot.biz.xy;

import java.io.Serializable;

/**
 * The player's login ticket as the game hands it over ("loginInfo" of the open request).
 */
public class XYLoginInfo implements Serializable {
    public int ticketType;
    public String appId = "";
    public String source = "";
    public String openId = "";
    public String serverEnv = "";
    public long timestamp;
    public String sig = "";
    public int enc;
    public int loginType;
    public String token = "";
    public int msdkChannelId;
    public String msdkToken = "";
    public String msdkSigKey = "";
}
