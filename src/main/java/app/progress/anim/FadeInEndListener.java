/*
 * Tracks a fade-in animation: when it starts, the progress view goes to FADE_IN_INTERNAL, and when
 * it ends, the view goes to END and its animator listeners are cleared. Unlike the end wrapper, it
 * forwards nothing to a user end listener, and its cancel and repeat callbacks are empty.
 */
package app.progress.anim;

import android.animation.Animator;

import com.garvira.skappmaster.fastvpn.libprogress.DashedCircularProgress;

/**
 * Used internally to set Status.FADE_IN_INTERNAL when the fade-in-animation starts and
 * Status.END when it has ended.
 */
public class FadeInEndListener implements Animator.AnimatorListener {

   public final DashedCircularProgress progress;

   public FadeInEndListener(DashedCircularProgress progress) {
      this.progress = progress;
   }

   @Override public void onAnimationStart(Animator animator) {
      progress.setStatus(DashedCircularProgress.Status.FADE_IN_INTERNAL);
   }

   @Override public void onAnimationEnd(Animator animator) {
      progress.setStatus(DashedCircularProgress.Status.END);
      progress.clearAnimatorListeners();
   }

   @Override public void onAnimationCancel(Animator animator) { }

   @Override public void onAnimationRepeat(Animator animator) { }
}
