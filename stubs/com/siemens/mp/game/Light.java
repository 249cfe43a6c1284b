package com.siemens.mp.game;

/**
 * Stand-in for the Siemens phone's backlight API. There is no backlight here, so it does nothing.
 */
public class Light {
  public static void setLightOff() {
  }
}
