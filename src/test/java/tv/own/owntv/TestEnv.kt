package tv.own.owntv

import tv.own.owntv.stubs.AccountServiceStub
import tv.own.owntv.stubs.IptvProviderStub

/**
 * Starts the stand-in servers of stubs/ once per JVM, on 127.0.0.1, and points the app's
 * account-service setting (the `owntv.account.url` property) at the account stand-in.
 */
object TestEnv {
    val iptv: IptvProviderStub by lazy { IptvProviderStub().start() }
    val account: AccountServiceStub by lazy {
        AccountServiceStub().start(iptv.url).also { System.setProperty("owntv.account.url", it.url) }
    }

    fun start() = account
}
