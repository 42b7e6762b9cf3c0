package io.fenteno.managers

/** A purchase's token in the store, which identifies the purchase to the store and the backend. */
internal typealias PurchaseToken = String
