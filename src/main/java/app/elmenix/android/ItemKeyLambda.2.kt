package app.elmenix.android

// ItemKeyLambda is declared once, in ItemKeyLambda.kt.
