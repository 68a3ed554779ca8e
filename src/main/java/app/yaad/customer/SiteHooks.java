/*
 * Registers UpdatePlugin on a Capacitor bridge activity and keeps no state.
 */
package app.yaad.customer;

import com.getcapacitor.BridgeActivity;

final class SiteHooks {
  private SiteHooks() {}

  static void register(BridgeActivity activity) {
    activity.registerPlugin(UpdatePlugin.class);
  }
}
