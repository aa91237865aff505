package app.elmenix.android

import app.elmenix.stub.StubServer

/**
 * One local stand-in server for the tests of a class loader, with the app pointed at it. Touch it
 * before anything loads ElmeNixApi, whose origin is read once.
 */
object TestServer {
    val server: StubServer = StubServer().start().also {
        System.setProperty("elmenix.origin", it.origin)
        System.setProperty("elmenix.media", it.origin + "/")
    }
}
