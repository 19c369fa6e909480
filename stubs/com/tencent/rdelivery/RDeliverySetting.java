// Stand-in for the resource-delivery SDK: update strategies of the resource config.
package com.tencent.rdelivery;

public class RDeliverySetting {
    public enum UpdateStrategy {
        START_UP(1), PERIODIC(2);

        private final int value;

        UpdateStrategy(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }
}
