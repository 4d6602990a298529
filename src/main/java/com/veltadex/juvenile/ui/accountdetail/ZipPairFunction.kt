package com.veltadex.juvenile.ui.accountdetail

import com.veltadex.juvenile.model.AuthToken
import io.reactivex.functions.BiFunction

// Pairs the avatar bytes with the upload token.
internal object ZipPairFunction : BiFunction<ByteArray, AuthToken, Pair<ByteArray, AuthToken>> {

    /**
     * Called once both sources succeed. The pair holds the same array instance.
     */
    override fun apply(t1: ByteArray, t2: AuthToken): Pair<ByteArray, AuthToken> {
        return t1 to t2
    }
}
