/*
 * Wraps a single integer duration for a payment frequency.
 */
package com.garvalin.chatbfaceattendance.data.network.importusers

data class PaymentFrequencyDuration(val duration: Int)
