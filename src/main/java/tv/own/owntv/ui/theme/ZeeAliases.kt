package tv.own.owntv.ui.theme

// Lower-case names the screens import. They live apart from ZeePink/ZeeCardShape etc., because a
// case-only twin in the same file gets the same JVM getter name.
val zeeCardShape = ZeeCardShape
val zeePillShape = ZeePillShape
val zeeButtonShape = ZeeButtonShape
val zeePink = ZeePink
val zeePurple = ZeePurple
