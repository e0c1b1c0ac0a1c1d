package d.b.a.d;

import com.google.android.gms.ads.mediation.NetworkExtras;

/**
 * A deprecated marker that adds nothing to NetworkExtras.
 */
@Deprecated
public interface f extends NetworkExtras {
}
