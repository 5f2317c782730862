package ub

/** What the sign-up screen does after the server answers: verify the contact first, or go home. */
enum class SignUpAction { OPEN_OTP, OPEN_HOME }
