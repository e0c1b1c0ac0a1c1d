package app.progress.anim;

import android.animation.Animator;

import com.garvira.skappmaster.fastvpn.libprogress.DashedCircularProgress;

/**
 * Used internally to wrap the animationEndListener in order to set the Status.END after the
 * whole animation has ended and to clear all other attached listeners.
 */
public class EndAnimationListener implements Animator.AnimatorListener {

   public final DashedCircularProgress progress;

   public EndAnimationListener(DashedCircularProgress progress) {
      this.progress = progress;
   }

   @Override public void onAnimationStart(Animator animator) { }

   /**
    * The caller's end listener runs before Status.END is set, so it still sees the earlier status.
    * Clearing the listeners comes last and also detaches this listener.
    */
   @Override public void onAnimationEnd(Animator animator) {
      if (progress.animationEndListener != null) {
         progress.animationEndListener.onAnimationEnd(animator);
      }
      progress.setStatus(DashedCircularProgress.Status.END);
      progress.clearAnimatorListeners();
   }

   @Override public void onAnimationCancel(Animator animator) { }

   @Override public void onAnimationRepeat(Animator animator) { }
}
