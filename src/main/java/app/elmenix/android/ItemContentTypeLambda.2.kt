package app.elmenix.android

// ItemContentTypeLambda is declared once, in ItemContentTypeLambda.kt.
