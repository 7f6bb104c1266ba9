package cn.talrilix.duplexaudio

import expo.modules.kotlin.Promise
import kotlin.reflect.KType
import kotlin.reflect.typeOf

/**
 * Returns the reflected KType of Promise each time it is invoked.
 */
internal val InlinedAsyncFunction5Type: () -> KType = { typeOf<Promise>() }
