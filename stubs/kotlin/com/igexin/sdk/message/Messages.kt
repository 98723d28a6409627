// Stand-ins for the Getui push SDK's message classes (the SDK is not served): they hold data only.
package com.igexin.sdk.message

class GTTransmitMessage(val taskId: String, val messageId: String, val payload: ByteArray)

data class GTNotificationMessage(val taskId: String, val messageId: String, val title: String, val content: String)

/**
 * Carries no data, unlike the Getui SDK's command message.
 */
class GTCmdMessage
