/*
 * Subclasses the SDK's push service without changing any behavior.
 */
package com.cynonex.digital_laboratory.notice

class PushService : com.igexin.sdk.PushService(){ }
