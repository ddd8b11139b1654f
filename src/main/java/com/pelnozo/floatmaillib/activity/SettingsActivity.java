/*
 * Hosts the settings screen in a frame layout and adds a SettingsFragment that gets the launching
 * intent's extras on first creation. It then decodes the brown launcher icon and scales it to
 * 200x200. It passes that bitmap, together with three hint callbacks that each hold this activity,
 * to a_2.a.
 */
package com.pelnozo.floatmaillib.activity;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.pelnozo.floatmaillib.AppResources;
import com.pelnozo.floatmaillib.fragment.SettingsFragment;
import com.pelnozo.floatmaillib.ui.BaseActivity;

public class SettingsActivity extends BaseActivity {

   private static final String className = SettingsActivity.class.getName();

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      setContentView(AppResources.Layouts.activity_frame);

      // The fragment is added only when there is no saved state, because after recreation the
      // fragment manager restores the earlier fragment and adding again would stack a second copy
      // in frg_container.
      if (savedInstanceState == null) {
         SettingsFragment fragment = new SettingsFragment();
         Bundle args = getIntent().getExtras();
         fragment.setArguments(args);

         FragmentManager fragmentManager = getSupportFragmentManager();
         FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
         fragmentTransaction.add(AppResources.Ids.frg_container, fragment);
         fragmentTransaction.commit();
      }

      Resources res = getResources();
      Bitmap icon = BitmapFactory.decodeResource(res, AppResources.Drawables.ic_launcher_brown);
      // The same scaled bitmap is passed twice in the call below.
      Bitmap previousIcon = resizeBitmap(icon);

      SettingsHintDismissedCallback dismissedCallback = new SettingsHintDismissedCallback(this);
      SettingsHintExpandCallback expandCallback = new SettingsHintExpandCallback(this);
      SettingsHintReduceCallback reduceCallback = new SettingsHintReduceCallback(this);

      // This call runs on every onCreate, including after recreation, unlike the fragment setup
      // above.
      robj.floating.notifications.a_2.a("hint", "previous", previousIcon, dismissedCallback, expandCallback, reduceCallback, false, previousIcon, this, true);
   }

   // Scales the bitmap to a fixed 200x200 size
   public Bitmap resizeBitmap(Bitmap in) {
      int width = 200;
      int height = 200;
      Paint p = new Paint();
      // Filtering smooths the pixels when the matrix stretches or shrinks the source.
      p.setFilterBitmap(true);
      // ARGB_8888 uses 4 bytes per pixel, so the output holds 200 * 200 * 4 = 160,000 bytes.
      Bitmap out = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

      // Each axis is scaled on its own, so the aspect ratio is not kept: a 100x50 source gives
      // scaleX 2.0 and scaleY 4.0.
      float scaleX = width / (float) in.getWidth();
      float scaleY = height / (float) in.getHeight();
      Matrix m = new Matrix();
      m.setScale(scaleX, scaleY);

      Canvas canvas = new Canvas();
      canvas.setBitmap(out);
      canvas.setMatrix(m);
      canvas.drawBitmap(in, 0, 0, p);

      return out;
   }

   /**
    * These lifecycle overrides only call through to BaseActivity.
    */
   @Override
   public void onResume() {
      super.onResume();
   }

   @Override
   public void onPause() {
      super.onPause();
   }

   @Override
   public void onDestroy() {
      super.onDestroy();
   }

}
