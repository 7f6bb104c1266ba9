package cn.talrilix.duplexaudio

import kotlin.reflect.KType
import kotlin.reflect.typeOf

/**
 * Returns the reflected KType of nullable Boolean, so null is an allowed value.
 */
internal val InlinedAsyncFunctionWithPromise1Type: () -> KType = { typeOf<Boolean?>() }
