package d.b.a.d;

import android.os.Bundle;

import com.google.ads.mediation.AbstractAdViewAdapter;
import com.google.android.gms.ads.reward.AdMetadataListener;

public final class h extends AdMetadataListener {
    public final AbstractAdViewAdapter a;

    public h(AbstractAdViewAdapter adViewAdapter) {
        this.a = adViewAdapter;
    }

    @Override
    public final void onAdMetadataChanged() {
        // Forwarding is skipped unless both zzb and zza return non-null. Each is fetched again for
        // the call.
        if (AbstractAdViewAdapter.zzb(this.a) != null && AbstractAdViewAdapter.zza(this.a) != null) {
            Bundle adMetadata = AbstractAdViewAdapter.zzb(this.a).getAdMetadata();
            AbstractAdViewAdapter.zza(this.a).zzb(adMetadata);
        }
    }
}
