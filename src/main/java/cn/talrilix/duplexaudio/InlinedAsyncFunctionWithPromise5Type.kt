package cn.talrilix.duplexaudio

import kotlin.reflect.KType
import kotlin.reflect.typeOf

/**
 * Returns the reflected KType of non-nullable String each time it is invoked.
 */
internal val InlinedAsyncFunctionWithPromise5Type: () -> KType = { typeOf<String>() }
