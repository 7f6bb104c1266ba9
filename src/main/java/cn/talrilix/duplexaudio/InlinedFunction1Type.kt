package cn.talrilix.duplexaudio

import kotlin.reflect.KType
import kotlin.reflect.typeOf

/**
 * Returns the reflected KType of ByteArray each time it is invoked.
 */
internal val InlinedFunction1Type: () -> KType = { typeOf<ByteArray>() }
