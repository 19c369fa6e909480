/*
 * Public fields that XYBaseSession.fill sets by name from the "userInfo" JSON; strings start empty
 * and ints at zero, and any key absent from the JSON keeps that value.
 */
package com.tencent.grobot.biz.xy;

import java.io.Serializable;

/**
 * The player's role and game ("userInfo" of the open request).
 */
public class XYUserInfo implements Serializable {
    public String msdkGameId = "";
    public String gameId = "";
    public String partitionId = "";
    public String roleId = "";
    public int systemId;
    public int platId;
    public int areaId;
    public int regionId;
    public String gameCode = "";
    public String hreadUrlStr = "";
    public String userName = "";
    public String question = "";
    public String ext = "";
    public String scene = "";
}
