// Stand-in for the Firebase SDK, which no reachable registry serves: the entry point of its
// Kotlin extensions.
package com.google.firebase.ktx

object Firebase
