/*
 * Stands in for the app's backend as a process of its own (the README's start): starts the
 * replacement server on 127.0.0.1, prints its URL and keeps running until killed.
 * Port: first argument, else the BACKEND_PORT environment variable, else 8080 (0 = any free port).
 */
package com.rennorio.stubs.backend

fun main(args: Array<String>) {
    val port = args.firstOrNull()?.toIntOrNull()
        ?: System.getenv("BACKEND_PORT")?.toIntOrNull()
        ?: 8080
    val backend = Backend().start(port)
    println("Backend replacement listening on ${backend.url}")
    Runtime.getRuntime().addShutdownHook(Thread { backend.shutdown() })
    Thread.currentThread().join()
}
