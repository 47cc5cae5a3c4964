package com.norrovan.base.permissions

/** A permission request's outcome; DENIED_NOT_SHOWN: denied without the system dialog showing. */
enum class PermissionState { GRANTED, DENIED, DENIED_NOT_SHOWN }
