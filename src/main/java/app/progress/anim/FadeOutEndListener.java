/*
 * Resets a DashedCircularProgress when its fade-out animation ends: both the stored last value and
 * the ring's progress go back to 0.
 */
package app.progress.anim;

import android.animation.Animator;

import com.garvira.skappmaster.fastvpn.libprogress.DashedCircularProgress;

/**
 * Used internally to empty the progress arc once the fade-out of the progress arc has ended, so
 * the next connect starts drawing from 0.
 */
public class FadeOutEndListener implements Animator.AnimatorListener {

   public final DashedCircularProgress progress;

   public FadeOutEndListener(DashedCircularProgress progress) {
      this.progress = progress;
   }

   @Override public void onAnimationStart(Animator animator) { }

   @Override public void onAnimationEnd(Animator animator) {
      progress.setLast(0);
      // Both are cleared so the next draw starts from 0.
      progress.progressRing.setProgress(0);
   }

   @Override public void onAnimationCancel(Animator animator) { }

   @Override public void onAnimationRepeat(Animator animator) { }
}
