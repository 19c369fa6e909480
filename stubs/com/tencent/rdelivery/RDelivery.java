// Stand-in for the resource-delivery SDK: its config client, which the local resource hub does not use.
package com.tencent.rdelivery;

public class RDelivery {
}
