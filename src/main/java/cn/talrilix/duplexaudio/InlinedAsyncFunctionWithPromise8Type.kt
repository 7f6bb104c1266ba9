package cn.talrilix.duplexaudio

import kotlin.reflect.KType
import kotlin.reflect.typeOf

/**
 * Returns the reflected KType of non-nullable Double each time it is invoked.
 */
internal val InlinedAsyncFunctionWithPromise8Type: () -> KType = { typeOf<Double>() }
