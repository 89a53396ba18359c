package com.cyvilio.android

/** One choice of an operations report filter: the value sent to the server and the text shown. */
data class ReportFilterOption(val value: String, val label: String)
