/*
 * Runs only when an animation ends and puts the progress view back in its starting state:
 * lastValue 0, value 100, status END, with its animator listeners cleared. It writes the two
 * fields directly, and its start, cancel and repeat callbacks do nothing.
 */
package app.progress.anim;

import android.animation.Animator;

import com.garvira.skappmaster.fastvpn.libprogress.DashedCircularProgress;

/**
 * Used internally to reset the lastValue to 0 and the value to 100 after the animation has ended.
 */
public class ResetAnimationListener implements Animator.AnimatorListener {

   public final DashedCircularProgress progress;

   public ResetAnimationListener(DashedCircularProgress progress) {
      this.progress = progress;
   }

   @Override public void onAnimationStart(Animator animator) { }

   @Override public void onAnimationEnd(Animator animator) {
      progress.lastValue = 0;
      progress.value = 100;
      progress.setStatus(DashedCircularProgress.Status.END);
      progress.clearAnimatorListeners();
   }

   @Override public void onAnimationCancel(Animator animator) { }

   @Override public void onAnimationRepeat(Animator animator) { }
}
