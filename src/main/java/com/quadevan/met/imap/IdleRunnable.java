/*
 * Runs a background loop that holds the store's lock and reissues IDLE until a stop is requested,
 * setting the timeout to 0 each round. Any exception closes the connection without LOGOUT. idling
 * stays true while the loop runs and is cleared before the lock is released.
 */
package com.quadevan.met.imap;

final class IdleRunnable implements Runnable {

  final ImapStore store;

  IdleRunnable(ImapStore store) {
        this.store = store;
  }

  @Override
  public final void run() {
          store.lock.lock();
          try {
              while (! store.idleStopRequested.get()) {
                  store.idling.set(true);
                  store.setSoTimeout(0);
                  store.readResponses("IDLE", new IdleResponseFilter(this));
              }
          } catch (Exception e) {
              store.logout(false);
          } finally {
              store.idling.set(false);
              store.lock.unlock();
          }
  }

}
