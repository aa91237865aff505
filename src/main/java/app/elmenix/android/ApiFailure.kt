package app.elmenix.android

/** A failed API call: the HTTP status (401 also for a signed-out client) and the message to show. */
class ApiFailure(val status: Int, message: String) : Exception(message)
