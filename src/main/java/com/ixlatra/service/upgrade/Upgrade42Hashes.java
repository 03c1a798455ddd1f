/*
 * Moves the password kept in the model into the identity's offline hash, re-hashed with C42V2 when
 * the old value is a valid C42 hash, and mirrors the new hash into the auto-login setting when
 * auto-login is on.
 */
package com.ixlatra.service.upgrade;

import com.ixlatra.service.CPService;
import com.renrilin.crypto.ClientStringHasher;
import com.renrilin.crypto.StringHasher;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

/**
 * Converts the stored password hash into a C42V2 offline password hash.
 */
public class Upgrade42Hashes implements IUpgrade {
  private static final String NAME = Upgrade42Hashes.class.getSimpleName();
  private static final Logger log = LoggerFactory.getLogger(NAME);

  @Override
  public boolean isAlreadyApplied(CPService app) {
    final String passwordHash = app.getIdentityInfo().getOfflinePasswordHash();
    // Any non-null hash counts, including the empty string stored by run's invalid-hash branch, so
    // that branch is not repeated.
    final boolean applied = passwordHash != null;
    log.info(NAME + ".isAlreadyApplied - applied=" + applied);
    return applied;
  }

  @Override
  public boolean run(CPService app) {
    final String oldPasswordHash = app.getModel().getPassword();
    app.getModel().clearPassword();
    if (StringHasher.C42.isValidHash(oldPasswordHash)) {
      final String newPasswordHash = ClientStringHasher.C42V2.hash(oldPasswordHash);
      app.getIdentityInfo().setOfflinePasswordHash(newPasswordHash);
      // With auto-login off, the config is not saved here, so only the identity holds the new
      // hash.
      if (app.getConfig().serviceUI.autoLogin.getValue().booleanValue()) {
        app.getConfig().serviceUI.autoLoginPasswordHash.setValue(newPasswordHash);
        app.getConfig().save();
      }
    } else {
      // invalid hash, clear the stored password hashes
      app.getModel().clearPassword();
      app.getIdentityInfo().setOfflinePasswordHash("");
      app.getConfig().serviceUI.autoLoginPasswordHash.setValue(null);
      app.getConfig().save();
    }
    return false;
  }
}
