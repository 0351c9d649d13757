package com.payu.payuanalytics.analytics.utils

object Lock {
    @Volatile
    var mainFileLocked = false

    // Spins until the lock is released, then takes it.
    @Synchronized
    fun setLock() {
        while (mainFileLocked);
        mainFileLocked = true;
    }

    /**
     * Not synchronized, so the holder can clear the flag while setLock spins.
     */
    fun releaseLock() {
        mainFileLocked = false;
    }
}
