/*
 * Process-wide flags for the push connection's online state and a notification click.
 */
package com.cynonex.envp

object GlobalClass {
    // Set by IntentService from the push SDK's callbacks; DutyPage and exitApp read them.
    var onlineState: Boolean = false
    var noticeClick: Boolean = false
}
