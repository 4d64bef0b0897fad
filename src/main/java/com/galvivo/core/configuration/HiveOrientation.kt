package com.galvivo.core.configuration

import java.util.Locale

/**
Represents the different screen rotation settings available in the Hive SDK.

Use this enum to configure how the screen should rotate.
 */
enum class HiveOrientation(val value: String) {
  ///Undefined screen orientation
  UNDEFINED("UNDEFINED"),
  ///Orientation that can rotate between portrait and landscape
  ALL("ALL"),
  ///Fixed portrait orientation
  PORTRAIT("PORTRAIT"),
  ///Fixed landscape orientation
  LANDSCAPE("LANDSCAPE"),
  ///System default screen orientation
  SYSTEM("SYSTEM");

  companion object {
    fun getEnum(value: String): HiveOrientation {
      var orientationEnum: HiveOrientation

      try {
        // Uppercasing with a fixed locale lets "portrait" match PORTRAIT whatever the device
        // locale's case rules. A name that matches no constant throws and maps to UNDEFINED.
        orientationEnum = HiveOrientation.valueOf(value.uppercase(Locale.US))
      }
      catch (e: Throwable) {
        orientationEnum = UNDEFINED
      }

      return orientationEnum
    }
  }
}
