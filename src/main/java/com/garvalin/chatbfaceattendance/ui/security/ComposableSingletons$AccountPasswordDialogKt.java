/*
 * Holds the reusable content pieces of the account password dialog: a large lock icon, the bold
 * "Account Password" title, a "Password" label, a small lock icon and a "Cancel" label for an
 * outlined button. ComposableLambdaKt.composableLambdaInstance wraps each piece once in a static
 * field, and an app-scoped getter hands it out, so callers get the same lambda object on every
 * recomposition. Every body follows one pattern: it asks the composer whether it must run, places
 * optional trace markers around the drawn UI, or skips to the group end. The pieces share no state
 * beyond the theme colors they read.
 */
package com.garvalin.chatbfaceattendance.ui.security;

import androidx.compose.foundation.layout.RowScope;
import androidx.compose.foundation.layout.SizeKt;
import androidx.compose.material.icons.Icons;
import androidx.compose.material.icons.filled.LockKt;
import androidx.compose.material3.IconKt;
import androidx.compose.material3.TextKt;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;
import androidx.compose.runtime.internal.ComposableLambdaKt;
import androidx.compose.ui.Modifier;
import androidx.compose.ui.text.font.FontWeight;
import androidx.compose.ui.unit.Dp;
import androidx.compose.ui.unit.TextUnitKt;

import com.garvalin.chatbfaceattendance.ui.theme.ThemeColorsKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.functions.Function3;

/**
 * INSTANCE is the only object and every lambda is static, so nothing here is created per dialog.
 */
public final class ComposableSingletons$AccountPasswordDialogKt {
   public static final ComposableSingletons$AccountPasswordDialogKt INSTANCE = new ComposableSingletons$AccountPasswordDialogKt();
   /**
    * Key -860205799 is passed both here and to traceEventStart inside the body, which links the
    * stored lambda to its trace events.
    */
   private static Function2<Composer, Integer, Unit> _lambda$_860205799 = (Function2) ComposableLambdaKt.composableLambdaInstance(-860205799, false, (Function2<Composer, Integer, Unit>) ComposableSingletons$AccountPasswordDialogKt::lambda__860205799$lambda$1);
   private static Function2<Composer, Integer, Unit> _lambda$_1564068774 = (Function2) ComposableLambdaKt.composableLambdaInstance(-1564068774, false, (Function2<Composer, Integer, Unit>) ComposableSingletons$AccountPasswordDialogKt::lambda__1564068774$lambda$2);
   private static Function2<Composer, Integer, Unit> lambda$342005291 = (Function2) ComposableLambdaKt.composableLambdaInstance(342005291, false, (Function2<Composer, Integer, Unit>) ComposableSingletons$AccountPasswordDialogKt::lambda_342005291$lambda$3);
   private static Function2<Composer, Integer, Unit> lambda$238709097 = (Function2) ComposableLambdaKt.composableLambdaInstance(238709097, false, (Function2<Composer, Integer, Unit>) ComposableSingletons$AccountPasswordDialogKt::lambda_238709097$lambda$4);
   /**
    * This is a Function3 because the Cancel label runs inside the button's RowScope receiver,
    * unlike the four Function2 pieces.
    */
   private static Function3<RowScope, Composer, Integer, Unit> lambda$752980810 = (Function3) ComposableLambdaKt.composableLambdaInstance(752980810, false, (Function3<RowScope, Composer, Integer, Unit>) ComposableSingletons$AccountPasswordDialogKt::lambda_752980810$lambda$0);

   /**
    * Draws the 32 dp dark-green lock icon with a null content description, so accessibility
    * services get no label for it.
    */
   static final Unit lambda__860205799$lambda$1(Composer $composer, int $changed) {
      ComposerKt.sourceInformation($composer, "C106@3158L328:AccountPasswordDialog.kt#gz73it");
      // For example, a $changed of 2 gives 2 & 3 == 2, so the first argument is false and the
      // composer may skip; any other value of those low bits makes the body run.
      if ($composer.shouldExecute(($changed & 3) != 2, $changed & 1)) {
         // The trace calls run only while a trace is recording, so normal composition pays just
         // this check; each start must stay paired with the end below.
         if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventStart(-860205799, $changed, -1, "com.garvalin.chatbfaceattendance.ui.security.ComposableSingletons$AccountPasswordDialogKt.lambda$-860205799.<anonymous> (AccountPasswordDialog.kt:106)");
         }

         IconKt.Icon_ww6aTOc(LockKt.getLock(Icons.INSTANCE.getDefault()), null, SizeKt.size_3ABfNKs(Modifier.Companion, Dp.constructor_impl(32.0F)), ThemeColorsKt.getChatBDarkGreen(), $composer, 3504, 0);
         if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventEnd();
         }
      } else {
         // Skipping leaves in place the icon drawn in the earlier composition.
         $composer.skipToGroupEnd();
      }

      return Unit.INSTANCE;
   }

   static final Unit lambda__1564068774$lambda$2(Composer $composer, int $changed) {
      ComposerKt.sourceInformation($composer, "C125@3530L263:AccountPasswordDialog.kt#gz73it");
      if ($composer.shouldExecute(($changed & 3) != 2, $changed & 1)) {
         if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventStart(-1564068774, $changed, -1, "com.garvalin.chatbfaceattendance.ui.security.ComposableSingletons$AccountPasswordDialogKt.lambda$-1564068774.<anonymous> (AccountPasswordDialog.kt:125)");
         }

         // Draws the title in the theme's dark text color at 20 sp bold; every other style
         // argument keeps the Text default.
         TextKt.Text__4IGK_g("Account Password", null, ThemeColorsKt.getChatBTextDark(), TextUnitKt.getSp(20), null, FontWeight.Companion.getBold(), null, 0L, null, null, 0L, 0, false, 0, 0, null, null, $composer, 200070, 0, 131026);
         if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventEnd();
         }
      } else {
         $composer.skipToGroupEnd();
      }

      return Unit.INSTANCE;
   }

   static final Unit lambda_342005291$lambda$3(Composer $composer, int $changed) {
      ComposerKt.sourceInformation($composer, "C184@4793L109:AccountPasswordDialog.kt#gz73it");
      if ($composer.shouldExecute(($changed & 3) != 2, $changed & 1)) {
         if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventStart(342005291, $changed, -1, "com.garvalin.chatbfaceattendance.ui.security.ComposableSingletons$AccountPasswordDialogKt.lambda$342005291.<anonymous> (AccountPasswordDialog.kt:184)");
         }

         // Draws the "Password" label with default styling and no color or size override.
         TextKt.Text__4IGK_g("Password", null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, $composer, 6, 0, 131070);
         if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventEnd();
         }
      } else {
         $composer.skipToGroupEnd();
      }

      return Unit.INSTANCE;
   }

   static final Unit lambda_238709097$lambda$4(Composer $composer, int $changed) {
      ComposerKt.sourceInformation($composer, "C192@4988L296:AccountPasswordDialog.kt#gz73it");
      // This is the same check as in the other bodies with the branches swapped, so skipping is
      // tested first.
      if (!$composer.shouldExecute(($changed & 3) != 2, $changed & 1)) {
         $composer.skipToGroupEnd();
      } else {
         if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventStart(238709097, $changed, -1, "com.garvalin.chatbfaceattendance.ui.security.ComposableSingletons$AccountPasswordDialogKt.lambda$238709097.<anonymous> (AccountPasswordDialog.kt:192)");
         }

         // No modifier is passed, so this lock takes Icon's default size rather than 32 dp, tinted
         // dark green like the header icon.
         IconKt.Icon_ww6aTOc(LockKt.getLock(Icons.INSTANCE.getDefault()), null, null, ThemeColorsKt.getChatBDarkGreen(), $composer, 3120, 4);
         if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventEnd();
         }
      }

      return Unit.INSTANCE;
   }

   /**
    * Receives the OutlinedButton's RowScope but does not use it and draws only the Cancel text.
    */
   static final Unit lambda_752980810$lambda$0(RowScope $this$OutlinedButton, Composer $composer, int $changed) {
      ComposerKt.sourceInformation($composer, "C340@8988L83:AccountPasswordDialog.kt#gz73it");
      // The mask is 17 instead of 3 because the extra RowScope parameter adds bits to $changed;
      // for example, 16 & 17 == 16, which makes the first argument false and allows skipping.
      if ($composer.shouldExecute(($changed & 17) != 16, $changed & 1)) {
         if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventStart(752980810, $changed, -1, "com.garvalin.chatbfaceattendance.ui.security.ComposableSingletons$AccountPasswordDialogKt.lambda$752980810.<anonymous> (AccountPasswordDialog.kt:340)");
         }

         TextKt.Text__4IGK_g("Cancel", null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, $composer, 6, 0, 131070);
         if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventEnd();
         }
      } else {
         $composer.skipToGroupEnd();
      }

      return Unit.INSTANCE;
   }

   /**
    * Each getter returns its stored instance unchanged, so repeated calls give the identical
    * object.
    */
   public final Function2<Composer, Integer, Unit> getLambda$_1564068774$app() {
      return _lambda$_1564068774;
   }

   public final Function2<Composer, Integer, Unit> getLambda$_860205799$app() {
      return _lambda$_860205799;
   }

   public final Function2<Composer, Integer, Unit> getLambda$238709097$app() {
      return lambda$238709097;
   }

   public final Function2<Composer, Integer, Unit> getLambda$342005291$app() {
      return lambda$342005291;
   }

   public final Function3<RowScope, Composer, Integer, Unit> getLambda$752980810$app() {
      return lambda$752980810;
   }
}
