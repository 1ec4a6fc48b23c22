package com.zenvovan.fm.host

/**
 * Where every Firebase / Google call goes. Defaults are the real Google APIs; Firebase Auth,
 * the token service and Firestore each live on a different host.
 */
data class FirebaseEndpoints(
  val identity: String = serviceUrl("https://identitytoolkit.googleapis.com"),
  val token: String = serviceUrl("https://securetoken.googleapis.com"),
  val firestore: String = serviceUrl("https://firestore.googleapis.com"),
)
