package com.bravotec.game

/** What Android's build would generate: this build is a debug build. */
object BuildConfig {
    const val DEBUG = true
}
