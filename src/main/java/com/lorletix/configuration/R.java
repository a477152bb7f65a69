package com.lorletix.configuration;

public final class R
{
   public static final class array
   {
      public final static int manual_exposure_namespaces = 2130771968;
      public final static int manual_exposure_properties = 2130771969;
      public final static int on_the_fly_update_namespaces = 2130771970;
      public final static int on_the_fly_update_properties = 2130771971;
   }
}
