/*
 * Subclass of a_3 that keeps the SettingsActivity passed to its constructor in a final field and
 * overrides both a methods.
 */
package com.pelnozo.floatmaillib.activity;

/**
 * Both overrides are empty, so calls routed here have no effect.
 */
class SettingsHintExpandCallback extends robj.floating.notifications.a_2.a_3 {

   final SettingsActivity activity;

   SettingsHintExpandCallback(SettingsActivity activity) {
      this.activity = activity;
   }

   @Override
   public void a(final String picPath) {
   }

   @Override
   public void a() {
   }

}
