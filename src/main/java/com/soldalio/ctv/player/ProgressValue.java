/*
 * Holds a progress percentage and an active flag. setValue clamps any input to the range 0..100,
 * so -5 stores 0 and 150 stores 100.
 */
package com.soldalio.ctv.player;

public class ProgressValue {
    private int value = 0;
    private boolean active = false;

    ProgressValue() {

    }

    public int getValue() {
        return value;
    }

    /**
     * Sets the value, clamped to 0..100.
     */
    public void setValue(int value) {
        this.value = value;
        if (this.value < 0) {
            this.value = 0;
        }

        if (this.value > 100) {
            this.value = 100;
        }

    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean getActive() {
        return active;
    }
}
