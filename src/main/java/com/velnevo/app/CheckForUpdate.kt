/*
 * Exposes the update check as a suspend call delegating to Updater.
 */
package com.velnevo.app

internal suspend fun checkForUpdate() = Updater.check()
