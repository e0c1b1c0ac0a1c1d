package com.garvira.skappmaster.fastvpn.service;

import com.veltazo.lib.SignalService;

/**
 * The app's VPN service (manifest: BIND_VPN_SERVICE), which VpnManager starts through
 * SignalHelper.startVpn. The tunnel itself is SignalService's.
 */
public class SecureService extends SignalService {
}
