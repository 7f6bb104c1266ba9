package cn.talrilix.duplexaudio

import kotlin.reflect.KType
import kotlin.reflect.typeOf

/**
 * Returns the reflected KType of non-nullable Boolean each time it is invoked.
 */
internal val InlinedAsyncFunctionWithPromise9Type: () -> KType = { typeOf<Boolean>() }
